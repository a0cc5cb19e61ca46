/*
 * Tests speech over the bridge with ShadowTextToSpeech, which Page fills with a German and an
 * English local voice and whose engine it reports ready. engine() has the app create its engine,
 * then wraps the app's progress listener. The holding and ranges flags then let a test keep a
 * chunk unfinished or add a range callback before speaking.
 */
package org.braroren.lernwelt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.braroren.lernwelt.stubs.PortalServer;
import org.braroren.lernwelt.stubs.ShadowWebViewCompat;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
  private PortalServer portal;
  private Page page;
  /** While set, the engine keeps speaking: it reports no chunk done. */
  private boolean holding;
  /** The chunk whose done the engine held back last. */
  private String held;
  /** While set, the engine reports the range 0..4 of each chunk it starts. */
  private boolean ranges;

  @Before public void start() throws Exception {
    portal = PortalServer.start(Map.of());
    page = new Page(Page.OPEN_POLICY);
  }

  @After public void stop() { portal.stop(); }

  /**
   * Builds a de-DE speechSpeak with the text quoted. more is spliced in raw before the closing
   * brace, so it must start with a comma.
   */
  private static String speak(String id, String text, String more) {
    return "{\"id\":\"" + id + "\",\"action\":\"speechSpeak\",\"text\":" + JSONObject.quote(text)
        + ",\"language\":\"de-DE\"" + more + "}";
  }

  /**
   * Returns the last collected reply: the one that ended post's wait, or the latest seen when the
   * wait ran out.
   */
  private JSONObject last(String message) throws Exception {
    List<JSONObject> replies = page.post(message);
    return replies.get(replies.size() - 1);
  }

  /** Lets the app create its engine, then puts the test's hand between engine and app. */
  private TextToSpeech engine() throws Exception {
    page.post("{\"id\":\"v0\",\"action\":\"speechAvailability\"}");
    TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
    UtteranceProgressListener app = shadowOf(engine).getUtteranceProgressListener();
    // Replaces the app's listener on the engine. Every call still reaches the app's listener,
    // except onDone while holding is set, whose id is kept in held instead.
    engine.setOnUtteranceProgressListener(new UtteranceProgressListener() {
      @Override public void onStart(String id) {
        app.onStart(id);
        if (ranges) app.onRangeStart(id, 0, 4, 0);
      }
      @Override public void onDone(String id) {
        if (holding) held = id;
        else app.onDone(id);
      }
      @Override public void onError(String id) { app.onError(id); }
    });
    return engine;
  }

  /**
   * A network voice and a not-installed voice are added. Only Page's two local voices are
   * expected, named with the android-tts: prefix, with exactly one marked default.
   */
  @Test public void voicesListsTheInstalledLocalVoicesWithOneDefault() throws Exception {
    ShadowTextToSpeech.addVoice(new Voice("fr-net", Locale.FRANCE, Voice.QUALITY_HIGH,
        Voice.LATENCY_LOW, true, Set.of()));
    ShadowTextToSpeech.addVoice(new Voice("it-later", Locale.ITALY, Voice.QUALITY_HIGH,
        Voice.LATENCY_LOW, false, Set.of(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)));
    JSONObject reply = last("{\"id\":\"v1\",\"action\":\"speechAvailability\"}");
    assertEquals("ready", reply.getString("speechState"));
    JSONArray voices = reply.getJSONArray("voices");
    List<String> names = new ArrayList<>();
    int defaults = 0;
    for (int index = 0; index < voices.length(); index++) {
      names.add(voices.getJSONObject(index).getString("voiceURI"));
      if (voices.getJSONObject(index).getBoolean("default")) defaults++;
    }
    assertEquals(Set.of("android-tts:de-DE-local", "android-tts:en-US-local"), Set.copyOf(names));
    assertEquals(1, defaults);
  }

  /**
   * Here the app's own listener stays on the engine. The test expects a start event, then a final
   * end event, the text spoken unchanged and the German local voice chosen for de-DE.
   */
  @Test public void speakStreamsStartAndEndAndCompletes() throws Exception {
    List<JSONObject> replies = page.post(speak("s1", "Hallo Welt", ""));
    assertEquals("start", replies.get(0).getString("event"));
    assertEquals("end", replies.get(1).getString("event"));
    assertTrue(replies.get(1).getBoolean("final"));
    TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
    assertEquals("Hallo Welt", shadowOf(engine).getLastSpokenText());
    assertEquals("de-DE-local", engine.getVoice().getName());
  }

  /**
   * Holding keeps s1 at its start event. The stop is acknowledged with ok and final. Index 2 is
   * s1's canceled reply, after v0's reply and s1's start.
   */
  @Test public void stopEndsTheRunningSpeech() throws Exception {
    TextToSpeech engine = engine();
    holding = true;
    assertEquals("start", last(speak("s1", "Hallo Welt", "")).getString("event"));
    JSONObject stopped = last("{\"id\":\"x1\",\"action\":\"speechStop\",\"targetId\":\"s1\"}");
    assertTrue(stopped.getBoolean("ok"));
    assertTrue(stopped.getBoolean("final"));
    JSONObject canceled = new JSONObject(ShadowWebViewCompat.replies().get(2));
    assertEquals("s1", canceled.getString("id"));
    assertEquals("canceled", canceled.getString("error"));
    assertTrue(shadowOf(engine).isStopped());
  }

  @Test public void speakRefusesBadArgumentsAndASecondSpeech() throws Exception {
    // Blank text, including a no-break space, and a rate of 1.5 are refused. While t3 is held
    // speaking, a second speak gets audio-busy.
    assertEquals("invalid-argument", last(speak("t1", " \u00a0 ", "")).getString("error"));
    assertEquals("invalid-argument", last(speak("t2", "Hallo", ",\"rate\":1.5")).getString("error"));
    engine();
    holding = true;
    page.post(speak("t3", "Erste", ""));
    assertEquals("audio-busy", last(speak("t4", "Zweite", "")).getString("error"));
  }

  /**
   * en-GB matches its own voice by tag. de-AT has no voice of its own and falls back to the German
   * one by language. A voiceURI naming no installed voice is refused rather than replaced.
   */
  @Test public void voiceChoiceTakesTheTagThenTheLanguageOrTheNamedVoiceOnly() throws Exception {
    ShadowTextToSpeech.addVoice(Page.voice("en-GB-local", Locale.UK));
    TextToSpeech engine = engine();
    assertTrue(last(speak("w1", "Hello", "").replace("de-DE", "en-GB")).getBoolean("ok"));
    assertEquals("en-GB-local", engine.getVoice().getName());
    assertTrue(last(speak("w2", "Servus", "").replace("de-DE", "de-AT")).getBoolean("ok"));
    assertEquals("de-DE-local", engine.getVoice().getName());
    assertEquals("voice-unavailable",
        last(speak("w3", "Hallo", ",\"voiceURI\":\"android-tts:missing\"")).getString("error"));
  }

  /**
   * 1000 words of 5 characters make 5000 characters, spoken as two chunks split after a space that
   * join back to the text. With ranges set, each chunk's range reports charIndex from the whole
   * text: 0, then the first chunk's length. In the second case the split lands before the
   * surrogate pair rather than inside it. Index 2 is that case's first chunk.
   */
  @Test public void longTextIsSpokenInChunksWithBoundariesCountedFromTheWholeText()
      throws Exception {
    TextToSpeech engine = engine();
    ranges = true;
    String words = "Wort ".repeat(1000);
    List<JSONObject> replies = page.post(speak("k1", words, ""));
    List<String> chunks = shadowOf(engine).getSpokenTextList();
    assertEquals(2, chunks.size());
    assertTrue(chunks.get(0).endsWith(" "));
    assertEquals(words, chunks.get(0) + chunks.get(1));
    assertEquals(0, replies.get(1).getInt("charIndex"));
    assertEquals(chunks.get(0).length(), replies.get(2).getInt("charIndex"));
    assertEquals("end", replies.get(3).getString("event"));
    String pair = "a".repeat(3999) + "\ud83d\ude00" + "b";
    assertTrue(last(speak("k2", pair, "")).getBoolean("ok"));
    assertEquals("a".repeat(3999), shadowOf(engine).getSpokenTextList().get(2));
  }

  /**
   * 1200 words make 6000 characters at rate 0.65. Holding the first chunk's done across the idle
   * checks that the speech is still running afterwards.
   */
  @Test public void theLongestTextIsSpokenToTheEndAtTheSlowestRate() throws Exception {
    TextToSpeech engine = engine();
    holding = true;
    String words = "Wort ".repeat(1200);
    assertEquals("start", last(speak("k3", words, ",\"rate\":0.65")).getString("event"));
    // Ten minutes, about what the whole text takes at this rate, pass before the first chunk is
    // done.
    ShadowLooper.idleMainLooper(600, TimeUnit.SECONDS);
    holding = false;
    // The wrapper is now the engine's listener, and with holding cleared it passes the held done
    // on to the app.
    shadowOf(engine).getUtteranceProgressListener().onDone(held);
    List<String> replies = ShadowWebViewCompat.replies();
    // The remaining chunks finish over later steps, so settle waits until the last recorded reply
    // carries final.
    page.settle(() -> replies.get(replies.size() - 1).contains("\"final\""));
    JSONObject end = new JSONObject(replies.get(replies.size() - 1));
    assertEquals("end", end.getString("event"));
    assertEquals(words, String.join("", shadowOf(engine).getSpokenTextList()));
  }
}
