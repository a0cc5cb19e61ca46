/*
 * Tests BridgeRules' two static gates. trustedUrl decides which page addresses count as the
 * portal. prompt turns role/content messages into a prompt, or refuses them with an
 * IllegalArgumentException whose message is the error code.
 */
package org.braroren.lernwelt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class BridgeRulesTest {
  private static BridgeRules.Message message(String role, String content) {
    return new BridgeRules.Message(role, content);
  }

  /**
   * Returns the refusal's error code, and fails the test if prompt accepts the list. The return
   * null only satisfies the compiler, since fail always throws.
   */
  private static String refusal(List<BridgeRules.Message> messages) {
    try {
      BridgeRules.prompt(messages);
      fail("accepted " + messages);
      return null;
    } catch (IllegalArgumentException refused) {
      return refused.getMessage();
    }
  }

  /**
   * Only https on the portal host with the default port passes. Another host, plain http, port
   * 8443, user info and an unparsable string are rejected.
   */
  @Test public void trustedUrlAcceptsOnlyThePortalOverPlainHttps() {
    assertTrue(BridgeRules.trustedUrl("https://learning-portal.example/ainoah/"));
    assertTrue(BridgeRules.trustedUrl("https://learning-portal.example:443/"));
    assertFalse(BridgeRules.trustedUrl("https://braroren.org/"));
    assertFalse(BridgeRules.trustedUrl("http://learning-portal.example/"));
    assertFalse(BridgeRules.trustedUrl("https://learning-portal.example:8443/"));
    assertFalse(BridgeRules.trustedUrl("https://user@learning-portal.example/"));
    assertFalse(BridgeRules.trustedUrl("not a url"));
  }

  /**
   * Refused are no messages, nine messages, blank content, an unknown role, a system message in
   * the middle and a list ending on an assistant message.
   */
  @Test public void promptRefusesWhatBreaksTheRules() {
    assertEquals("invalid-request", refusal(Collections.emptyList()));
    assertEquals("invalid-request", refusal(Collections.nCopies(9, message("user", "x"))));
    assertEquals("invalid-request", refusal(List.of(message("user", " "))));
    assertEquals("invalid-request", refusal(List.of(message("tool", "x"))));
    assertEquals("invalid-request",
        refusal(List.of(message("user", "x"), message("system", "y"), message("user", "z"))));
    assertEquals("invalid-request", refusal(List.of(message("user", "x"), message("assistant", "y"))));
    // The size check comes first: a too large text is reported even before a later role error.
    assertEquals("input-too-large", refusal(Arrays.asList(message("user", "a".repeat(12 * 1024)),
        message("user", "b"), message("tool", "c"))));
  }
}
