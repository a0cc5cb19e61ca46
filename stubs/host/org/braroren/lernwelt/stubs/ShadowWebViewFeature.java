/*
 * Stand-in for the WebView engine (Chromium's support-library side), which does not exist under
 * Robolectric: a Robolectric shadow of androidx.webkit's WebViewFeature that reports the message
 * listener and document-start script features, or none when a test turns the engine off.
 */
package org.braroren.lernwelt.stubs;

import androidx.webkit.WebViewFeature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebViewFeature.class)
public class ShadowWebViewFeature {
  private static boolean engine = true;

  /** False stands for a WebView engine without the features. */
  public static void setEngine(boolean present) { engine = present; }

  @Implementation
  public static boolean isFeatureSupported(String feature) {
    return engine && (WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature)
        || WebViewFeature.DOCUMENT_START_SCRIPT.equals(feature));
  }

  /** Robolectric resets only its own shadows; this is called by whoever starts a new app. */
  public static void reset() { engine = true; }
}
