/*
 * Drives the activity's WebView clients directly to check how the app reacts to HTTP 429 answers,
 * link navigation, media permission requests, pausing and a new page start. request() and Media
 * stand in for WebView's request objects. ask() hands a Media to the chrome client, decided()
 * steps the app through Page.settle until it was granted or denied, and answer() plays the user at
 * the runtime permission prompt.
 */
package org.braroren.lernwelt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import org.braroren.lernwelt.stubs.PortalServer;
import org.braroren.lernwelt.stubs.ShadowWebViewCompat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class PageEventsTest {
  private static final String GENERATE = "{\"id\":\"g1\",\"action\":\"generate\",\"language\":\"de\","
      + "\"messages\":[{\"role\":\"user\",\"content\":\"Hallo\"}]}";

  private PortalServer portal;
  private Page page;

  @Before public void start() throws Exception {
    portal = PortalServer.start(Map.of());
    page = new Page(Page.OPEN_POLICY);
  }

  @After public void stop() { portal.stop(); }

  /**
   * A GET with no headers; only the url, the main-frame flag and the gesture flag vary between
   * calls.
   */
  private static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return gesture; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  /** A page's media request; result tells how the app answered it. */
  private static final class Media extends PermissionRequest {
    final String[] resources;
    String result;

    Media(String... resources) { this.resources = resources; }

    @Override public Uri getOrigin() { return Uri.parse(Page.URL); }
    @Override public String[] getResources() { return resources; }
    /**
     * Records how many resources were granted, so "granted 2" means both requested resources.
     */
    @Override public void grant(String[] granted) { result = "granted " + granted.length; }
    @Override public void deny() { result = "denied"; }
  }

  /**
   * The reload button is the fourth in the bar, after back and the two page buttons.
   */
  private Button reload() { return (Button) page.buttons().get(3); }

  /**
   * Reports a 429 for the portal's main frame, then runs the queued main-thread work so the button
   * already shows the countdown when the test reads it.
   */
  private void tooManyRequests(Map<String, String> headers) {
    shadowOf(page.web).getWebViewClient().onReceivedHttpError(page.web,
        request(Page.URL, true, false),
        new WebResourceResponse("text/html", "utf-8", 429, "Too Many Requests", headers, null));
    shadowOf(Looper.getMainLooper()).idle();
  }

  private Media ask(Media media) {
    shadowOf(page.web).getWebChromeClient().onPermissionRequest(media);
    return media;
  }

  /** Answers the runtime permission prompt the app opened. */
  private void answer(int grant) throws Exception {
    // The permission request may come from queued main-thread work, so settle steps until
    // Robolectric has recorded one.
    page.settle(() -> shadowOf(page.activity).getLastRequestedPermission() != null);
    ShadowActivity.PermissionsRequest asked = shadowOf(page.activity).getLastRequestedPermission();
    // A grant is also applied to the shadow application, so checkSelfPermission agrees with the
    // result passed on. A denial only reports the result.
    if (grant == PackageManager.PERMISSION_GRANTED) {
      shadowOf(page.activity.getApplication()).grantPermissions(asked.requestedPermissions);
    }
    int[] grants = new int[asked.requestedPermissions.length];
    Arrays.fill(grants, grant);
    page.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, grants);
  }

  private String decided(Media media) throws Exception {
    page.settle(() -> media.result != null);
    return media.result;
  }

  /**
   * A Retry-After of 120 disables reload behind a countdown, and a click during it reloads
   * nothing. After 60 s of looper time the label reads 60 s. After another 60 s the plain label
   * returns, the button is enabled, and one click reloads once.
   */
  @Test public void tooManyRequestsHoldsReloadWithACountdown() {
    tooManyRequests(Map.of("Retry-After", "120"));
    assertEquals("Neu laden (120 s)", reload().getText().toString());
    assertFalse(reload().isEnabled());
    reload().performClick();
    assertEquals(0, shadowOf(page.web).getReloadInvocations());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
    assertEquals("Neu laden (60 s)", reload().getText().toString());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
    assertEquals("Neu laden", reload().getText().toString());
    assertTrue(reload().isEnabled());
    reload().performClick();
    assertEquals(1, shadowOf(page.web).getReloadInvocations());
  }

  /**
   * 3600 is clamped to 300 s, and no header or a non-numeric value gives 30 s. Idling out each
   * full wait ends one countdown before the next 429 arrives.
   */
  @Test public void retryAfterIsClampedOrFallsBackToThirtySeconds() {
    tooManyRequests(Map.of("Retry-After", "3600"));
    assertEquals("Neu laden (300 s)", reload().getText().toString());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300));
    tooManyRequests(Map.of());
    assertEquals("Neu laden (30 s)", reload().getText().toString());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    tooManyRequests(Map.of("Retry-After", "Wed, 16 Dec 2026 18:00:00 GMT"));
    assertEquals("Neu laden (30 s)", reload().getText().toString());
  }

  /**
   * A portal page stays in the WebView, and so does a subframe request elsewhere. A main-frame
   * request elsewhere is taken from the WebView. Without a gesture nothing starts; with one, an
   * ACTION_VIEW intent for that url is started.
   */
  @Test public void linksStayInTheAppOpenOutsideWithAGestureOrAreDropped() {
    WebViewClient client = shadowOf(page.web).getWebViewClient();
    String other = "https://example.org/info";
    assertFalse(client.shouldOverrideUrlLoading(page.web, request(Page.URL + "ainoah/", true, false)));
    assertFalse(client.shouldOverrideUrlLoading(page.web, request(other, false, false)));
    assertTrue(client.shouldOverrideUrlLoading(page.web, request(other, true, false)));
    assertNull(shadowOf(page.activity).getNextStartedActivity());
    assertTrue(client.shouldOverrideUrlLoading(page.web, request(other, true, true)));
    Intent viewer = shadowOf(page.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, viewer.getAction());
    assertEquals(other, viewer.getDataString());
  }

  /**
   * With both policies open, camera plus microphone leads to the runtime prompt, and granting it
   * grants both resources.
   */
  @Test public void mediaRequestPassesBothPoliciesAndTheRuntimePermission() throws Exception {
    Media media = ask(new Media(PermissionRequest.RESOURCE_VIDEO_CAPTURE,
        PermissionRequest.RESOURCE_AUDIO_CAPTURE));
    answer(PackageManager.PERMISSION_GRANTED);
    assertEquals("granted 2", decided(media));
  }

  /**
   * RECORD_AUDIO is already held, so only the gates decide. A server microphone flag of false
   * denies, and so does a page microphone of false. MIDI sysex is denied even with open policies.
   * While the camera request's prompt is still open, a further audio request is denied, and
   * refusing the prompt then denies the camera.
   */
  @Test public void mediaRequestIsDeniedWhenAnyGateSaysNo() throws Exception {
    shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    portal.flags.put("microphone", false);
    assertEquals("denied", decided(ask(new Media(PermissionRequest.RESOURCE_AUDIO_CAPTURE))));
    portal.flags.put("microphone", true);
    page.policy = "{\"blocked\":false,\"microphone\":false}";
    assertEquals("denied", decided(ask(new Media(PermissionRequest.RESOURCE_AUDIO_CAPTURE))));
    page.policy = Page.OPEN_POLICY;
    assertEquals("denied", decided(ask(new Media(PermissionRequest.RESOURCE_MIDI_SYSEX))));
    Media camera = ask(new Media(PermissionRequest.RESOURCE_VIDEO_CAPTURE));
    assertEquals("denied", decided(ask(new Media(PermissionRequest.RESOURCE_AUDIO_CAPTURE))));
    answer(PackageManager.PERMISSION_DENIED);
    assertEquals("denied", decided(camera));
  }

  /**
   * Work is left open before the pause: an engine created through speechAvailability, a generate,
   * a speak and a media request. Pausing is expected to cancel the generate and the speech; the
   * two providers spell the code differently. It should also deny the media, shut the engine down
   * and have the page run BraroRenNative.stopMedia().
   */
  @Test public void pauseEndsOpenWorkDeniesMediaAndStopsThePagesMedia() throws Exception {
    page.post("{\"id\":\"v1\",\"action\":\"speechAvailability\"}");
    TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
    ShadowWebViewCompat.post(Page.URL, GENERATE);
    ShadowWebViewCompat.post(Page.URL,
        "{\"id\":\"s1\",\"action\":\"speechSpeak\",\"text\":\"Hallo\",\"language\":\"de\"}");
    Media media = ask(new Media(PermissionRequest.RESOURCE_AUDIO_CAPTURE));
    shadowOf(Looper.getMainLooper()).idle();
    page.controller.pause();
    shadowOf(Looper.getMainLooper()).idle();
    String replies = ShadowWebViewCompat.replies().toString();
    assertTrue(replies, replies.contains("\"id\":\"g1\",\"ok\":false,\"provider\":\"android-aicore\",\"error\":\"cancelled\""));
    assertTrue(replies, replies.contains("\"id\":\"s1\",\"ok\":false,\"provider\":\"android-tts\",\"error\":\"canceled\""));
    assertEquals("denied", media.result);
    assertTrue(shadowOf(engine).isShutdown());
    assertTrue(shadowOf(page.web).getLastEvaluatedJavascript().contains("BraroRenNative.stopMedia()"));
  }

  /**
   * A main-frame start for another portal page arrives while g1 and a media request are pending.
   * No reply at all is recorded, the media request is denied, and the bridge still answers
   * availability afterwards.
   */
  @Test public void aNewPageEndsOpenWorkAndDropsTheOldPagesReplies() throws Exception {
    ShadowWebViewCompat.post(Page.URL, GENERATE);
    Media media = ask(new Media(PermissionRequest.RESOURCE_AUDIO_CAPTURE));
    shadowOf(Looper.getMainLooper()).idle();
    page.start(Page.URL + "ainoah/");
    page.settle(() -> false);
    assertEquals("[]", ShadowWebViewCompat.replies().toString());
    assertEquals("denied", media.result);
    assertEquals("available", page.post("{\"id\":\"a1\",\"action\":\"availability\","
        + "\"language\":\"de\"}").get(0).getString("availability"));
  }
}
