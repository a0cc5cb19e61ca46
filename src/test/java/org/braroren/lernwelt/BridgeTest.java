package org.braroren.lernwelt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.braroren.lernwelt.stubs.PortalServer;
import org.braroren.lernwelt.stubs.ShadowWebViewCompat;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
  private static final String AVAILABILITY =
      "{\"id\":\"a1\",\"action\":\"availability\",\"language\":\"de\"}";
  /**
   * A system message followed by a user message; the generate test only checks that the user's
   * question appears in the returned text.
   */
  private static final String GENERATE = "{\"id\":\"g1\",\"action\":\"generate\",\"language\":\"de\","
      + "\"messages\":[{\"role\":\"system\",\"content\":\"Antworte kurz.\"},"
      + "{\"role\":\"user\",\"content\":\"Was ist ein Atom?\"}]}";

  private PortalServer portal;
  private Page page;

  @Before public void start() throws Exception {
    portal = PortalServer.start(Map.of());
    page = new Page(Page.OPEN_POLICY);
  }

  @After public void stop() { portal.stop(); }

  private JSONObject reply(String message) throws Exception {
    List<JSONObject> replies = page.post(message);
    assertEquals(replies.toString(), 1, replies.size());
    return replies.get(0);
  }

  private String error(String message) throws Exception {
    return reply(message).optString("error", "none");
  }

  @Test public void availabilityReportsTheOnDeviceModel() throws Exception {
    JSONObject reply = reply(AVAILABILITY);
    assertTrue(reply.getBoolean("ok"));
    assertEquals("available", reply.getString("availability"));
    assertEquals("model-dependent", reply.getString("languageSupport"));
  }

  @Test public void generateAnswersWithTheModelsTextForTheMessages() throws Exception {
    JSONObject reply = reply(GENERATE);
    assertTrue(reply.toString(), reply.getBoolean("ok"));
    assertTrue(reply.getString("text"), reply.getString("text").contains("Was ist ein Atom?"));
  }

  @Test public void cancelEndsTheOpenJobAndIsAcknowledged() throws Exception {
    // Posting through ShadowWebViewCompat directly leaves g1 open with its replies unread, so the
    // cancel aimed at g1 finds it pending. The first recorded reply is expected to be g1's
    // cancellation, before c1's acknowledgement.
    ShadowWebViewCompat.post(Page.URL, GENERATE);
    assertTrue(reply("{\"id\":\"c1\",\"action\":\"cancel\",\"targetId\":\"g1\"}").getBoolean("ok"));
    JSONObject cancelled = new JSONObject(ShadowWebViewCompat.replies().get(0));
    assertEquals("g1", cancelled.getString("id"));
    assertEquals("cancelled", cancelled.getString("error"));
  }

  @Test public void receiveRefusesBadMessages() throws Exception {
    // An id containing a space gets no reply at all. An unknown action, a language not written as
    // a tag, and a messages entry that is not an object each get an error reply.
    assertTrue(page.post("{\"id\":\"bad id\",\"action\":\"availability\",\"language\":\"de\"}").isEmpty());
    assertEquals("invalid-request", error("{\"id\":\"u1\",\"action\":\"translate\",\"language\":\"de\"}"));
    assertEquals("unsupported-language",
        error("{\"id\":\"l1\",\"action\":\"availability\",\"language\":\"deutsch\"}"));
    assertEquals("invalid-request",
        error("{\"id\":\"m1\",\"action\":\"generate\",\"language\":\"de\",\"messages\":[7]}"));
    // g1 is left open as in the cancel test, so a second generate under another id is refused as
    // busy.
    ShadowWebViewCompat.post(Page.URL, GENERATE);
    assertEquals("busy", error(GENERATE.replace("g1", "g2")));
  }

  /**
   * Each gate alone is expected to block the model. The page can block it by reporting present, by
   * reporting blocked, or by leaving the fields out. The server can block it with deviceLlm false
   * or with unavailable true. A stopped server gives policy-unavailable instead, and a fresh
   * server with default flags lets availability through with no error.
   */
  @Test public void policiesGateTheModel() throws Exception {
    page.policy = "{\"present\":true,\"blocked\":false}";
    assertEquals("policy-blocked", error(AVAILABILITY));
    page.policy = "{\"present\":false,\"blocked\":true}";
    assertEquals("policy-blocked", error(AVAILABILITY));
    page.policy = "{}";
    assertEquals("policy-blocked", error(AVAILABILITY));
    page.policy = Page.OPEN_POLICY;
    portal.flags.put("deviceLlm", false);
    assertEquals("policy-blocked", error(AVAILABILITY));
    portal.flags.put("deviceLlm", true);
    portal.flags.put("unavailable", true);
    assertEquals("policy-blocked", error(AVAILABILITY));
    portal.stop();
    assertEquals("policy-unavailable", error(AVAILABILITY));
    // The new server replaces the stopped one, so @After stops this one.
    portal = PortalServer.start(Map.of());
    assertEquals("none", error(AVAILABILITY));
  }
}
