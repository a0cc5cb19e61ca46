/*
 * The page's and the host's side of a running MainActivity under Robolectric: it reports the page
 * start to the app's WebViewClient, answers the app's BraroRenNative.pagePolicy() calls with the
 * page policy, reports the speech engine ready once the app has created it, posts page messages
 * over the bridge and collects the replies. The start and the tests both drive the app through it.
 */
package org.braroren.lernwelt;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;

import org.braroren.lernwelt.stubs.ShadowWebViewCompat;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

public final class Page {
  public static final String URL = "https://learning-portal.example/";
  /** The page policy that allows everything: not present, not blocked, microphone and camera. */
  public static final String OPEN_POLICY =
      "{\"present\":false,\"blocked\":false,\"microphone\":true,\"camera\":true}";

  public final ActivityController<MainActivity> controller;
  public final MainActivity activity;
  public final ViewGroup root;
  public final WebView web;
  /** What the page's BraroRenNative.pagePolicy() returns. */
  public String policy;

  private ValueCallback<String> answered;
  private TextToSpeech engine;

  /** Installs a German and an English local voice, starts the activity and the portal page. */
  public Page(String policy) {
    this.policy = policy;
    ShadowWebViewCompat.reset();
    ShadowTextToSpeech.addVoice(voice("de-DE-local", Locale.GERMANY));
    ShadowTextToSpeech.addVoice(voice("en-US-local", Locale.US));
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    web = (WebView) root.getChildAt(root.getChildCount() - 1);
    start(shadowOf(web).getLastLoadedUrl());
  }

  public static Voice voice(String name, Locale locale) {
    return new Voice(name, locale, Voice.QUALITY_HIGH, Voice.LATENCY_LOW, false, Set.of());
  }

  /** The WebView reports that the main frame starts loading url. */
  public void start(String url) {
    shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
  }

  /**
   * Posts a message from the portal page and returns the replies to its id, once one of them
   * completes the call or nothing has happened for two seconds.
   */
  public List<JSONObject> post(String message) throws Exception {
    String id = new JSONObject(message).optString("id");
    int[] seen = { ShadowWebViewCompat.replies().size() };
    List<JSONObject> replies = new ArrayList<>();
    boolean[] complete = { false };
    ShadowWebViewCompat.post(URL, message);
    settle(() -> {
      List<String> all = ShadowWebViewCompat.replies();
      for (; seen[0] < all.size() && !complete[0]; seen[0]++) {
        JSONObject reply = new JSONObject(all.get(seen[0]));
        if (!id.equals(reply.optString("id"))) continue;
        replies.add(reply);
        complete[0] = reply.optBoolean("final") || !reply.has("event");
      }
      return complete[0];
    });
    return replies;
  }

  /** Steps until done holds or nothing has happened for two seconds. */
  public void settle(Callable<Boolean> done) throws Exception {
    long quietSince = System.currentTimeMillis();
    while (!done.call() && System.currentTimeMillis() - quietSince < 2000) {
      if (step()) quietSince = System.currentTimeMillis();
      else Thread.sleep(5);
    }
  }

  /** Runs the app's main-thread work and answers the host's and the page's part of it. */
  public boolean step() {
    boolean progress = !shadowOf(Looper.getMainLooper()).isIdle();
    shadowOf(Looper.getMainLooper()).idle();
    ValueCallback<String> callback = shadowOf(web).getLastEvaluatedJavascriptCallback();
    if (callback != null && callback != answered
        && "BraroRenNative.pagePolicy()".equals(shadowOf(web).getLastEvaluatedJavascript())) {
      answered = callback;
      callback.onReceiveValue(JSONObject.quote(policy));
      progress = true;
    }
    TextToSpeech created = ShadowTextToSpeech.getLastTextToSpeechInstance();
    if (created != null && created != engine) {
      engine = created;
      shadowOf(created).getOnInitListener().onInit(TextToSpeech.SUCCESS);
      progress = true;
    }
    return progress;
  }

  /** The bar's buttons, in order. */
  public List<View> buttons() {
    List<View> buttons = new ArrayList<>();
    ViewGroup bar = (ViewGroup) root.getChildAt(0);
    for (int index = 0; index < bar.getChildCount(); index++) buttons.add(bar.getChildAt(index));
    return buttons;
  }
}
