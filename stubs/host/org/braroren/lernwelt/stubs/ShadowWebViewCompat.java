/*
 * Stand-in for the WebView engine (Chromium's support-library side), which does not exist under
 * Robolectric: a Robolectric shadow of androidx.webkit's WebViewCompat that records the message
 * listener, its name and origins, and the document-start script, and lets the page's side post
 * messages to the app over that listener and read the replies it posts back.
 */
package org.braroren.lernwelt.stubs;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.ScriptHandler;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebViewCompat.class)
public class ShadowWebViewCompat {
  private static WebView view;
  private static String listenerName;
  private static Set<String> listenerOrigins;
  private static WebViewCompat.WebMessageListener listener;
  private static String script;
  private static Set<String> scriptOrigins;
  private static final List<String> replies = new ArrayList<>();
  private static Consumer<String> replyWatcher = reply -> { };

  @Implementation
  public static void addWebMessageListener(WebView webView, String name, Set<String> origins,
      WebViewCompat.WebMessageListener messageListener) {
    view = webView;
    listenerName = name;
    listenerOrigins = origins;
    listener = messageListener;
  }

  @Implementation
  public static ScriptHandler addDocumentStartJavaScript(WebView webView, String source,
      Set<String> origins) {
    script = source;
    scriptOrigins = origins;
    return () -> script = null;
  }

  public static String listenerName() { return listenerName; }

  public static Set<String> listenerOrigins() { return listenerOrigins; }

  public static String script() { return script; }

  public static Set<String> scriptOrigins() { return scriptOrigins; }

  /** Every reply the app posted to the page, oldest first. */
  public static List<String> replies() { return replies; }

  /** Called with each reply as the app posts it. */
  public static void watchReplies(Consumer<String> watcher) { replyWatcher = watcher; }

  /** Posts a message as the main frame at pageUrl does through the registered transport. */
  public static void post(String pageUrl, String message) {
    listener.onPostMessage(view, new WebMessageCompat(message), Uri.parse(pageUrl), true,
        new JavaScriptReplyProxy() {
          @Override public void postMessage(String reply) {
            replies.add(reply);
            replyWatcher.accept(reply);
          }
          @Override public void postMessage(byte[] reply) {
            throw new UnsupportedOperationException("the bridge replies with strings");
          }
        });
  }

  /** Robolectric resets only its own shadows; this is called by whoever starts a new app. */
  public static void reset() {
    view = null;
    listenerName = null;
    listenerOrigins = null;
    listener = null;
    script = null;
    scriptOrigins = null;
    replies.clear();
    replyWatcher = reply -> { };
  }
}
