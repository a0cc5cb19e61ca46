/*
 * Checks the activity's startup against the WebView features stubbed by ShadowWebViewFeature. With
 * the features present, it expects the four-button bar, the portal load, the WebView settings, and
 * the bridge listener and document-start script, both limited to the portal origin. Without them,
 * a notice sits between bar and WebView and no listener is registered. restoreEngine resets the
 * stub after each test so a disabled engine does not carry over.
 */
package org.braroren.lernwelt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;
import java.util.Set;

import org.braroren.lernwelt.stubs.ShadowWebViewCompat;
import org.braroren.lernwelt.stubs.ShadowWebViewFeature;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @After public void restoreEngine() { ShadowWebViewFeature.reset(); }

  @Test public void startsWithTheBarLoadsThePortalAndRegistersTheBridge() {
    Page page = new Page("{}");
    StringBuilder labels = new StringBuilder();
    page.buttons().forEach(button -> labels.append(((Button) button).getText()).append('|'));
    assertEquals("Zur\u00fcck|Lernwelt|NOAH|Neu laden|", labels.toString());
    // Only bar and WebView: no notice when the features are present.
    assertEquals(2, page.root.getChildCount());
    assertEquals("https://learning-portal.example/", shadowOf(page.web).getLastLoadedUrl());
    assertTrue(page.web.getSettings().getJavaScriptEnabled());
    assertFalse(page.web.getSettings().getAllowFileAccess());
    assertEquals("_BraroRenNativeTransport", ShadowWebViewCompat.listenerName());
    assertEquals(Set.of("https://learning-portal.example"), ShadowWebViewCompat.listenerOrigins());
    assertEquals(Set.of("https://learning-portal.example"), ShadowWebViewCompat.scriptOrigins());
    assertTrue(ShadowWebViewCompat.script().contains("window.BraroRenNative = {"));
    assertTrue(ShadowWebViewCompat.script().contains("bridge.speechSpeak = "));
  }

  @Test public void withoutTheWebViewFeaturesTheNoticeShowsBetweenBarAndWebView() {
    // Turns the stubbed WebView features off before the activity starts, so the notice appears and
    // the bridge is not set up.
    ShadowWebViewFeature.setEngine(false);
    Page page = new Page("{}");
    assertEquals(3, page.root.getChildCount());
    assertEquals(page.activity.getString(R.string.native_unavailable),
        ((TextView) page.root.getChildAt(1)).getText().toString());
    assertTrue(page.root.getChildAt(2) instanceof WebView);
    assertNull(ShadowWebViewCompat.listenerName());
  }

  /**
   * Back does nothing until the WebView reports it can go back. NOAH loads ainoah/, Lernwelt loads
   * the portal root, and Neu laden reloads once.
   */
  @Test public void barButtonsGoBackLoadTheirPagesAndReload() {
    Page page = new Page("{}");
    List<android.view.View> buttons = page.buttons();
    buttons.get(0).performClick();
    assertEquals(0, shadowOf(page.web).getGoBackInvocations());
    shadowOf(page.web).setCanGoBack(true);
    buttons.get(0).performClick();
    assertEquals(1, shadowOf(page.web).getGoBackInvocations());
    buttons.get(2).performClick();
    assertEquals("https://learning-portal.example/ainoah/", shadowOf(page.web).getLastLoadedUrl());
    buttons.get(1).performClick();
    assertEquals("https://learning-portal.example/", shadowOf(page.web).getLastLoadedUrl());
    buttons.get(3).performClick();
    assertEquals(1, shadowOf(page.web).getReloadInvocations());
  }
}
