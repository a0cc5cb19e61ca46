/*
 * Hosts one WebView on a fixed portal and links its page scripts to on-device text generation,
 * speech output and camera or microphone access, each gated by a server policy and by the page's
 * own policy. Page messages arrive in receive and become Job or SpeechCall records keyed by id.
 * Each passes a page-policy script call on the main thread, then a policy fetch on the io pool,
 * then model or speech work, and ends once in finish or completeSpeech, which reply through send.
 * navigationEpoch, trustedPage and foreground are shared by every path: a page start bumps the
 * epoch so stale callbacks and replies are dropped, and pausing or navigating cancels all open
 * work.
 */
package org.braroren.lernwelt;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.genai.prompt.GenerateContentRequest;
import com.google.mlkit.genai.prompt.GenerateContentResponse;
import com.google.mlkit.genai.prompt.Generation;
import com.google.mlkit.genai.prompt.GenerativeModel;
import com.google.mlkit.genai.prompt.TextPart;
import com.google.mlkit.genai.prompt.java.GenerativeModelFutures;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
  /**
   * Tag put into every reply object by success and error.
   */
  private static final String PROVIDER = "android-aicore";
  /**
   * The policy fetch and the cookie lookups both use this URL, so the fetch carries the WebView's
   * session cookies for it.
   */
  private static final String POLICY_URL = "https://learning-portal.example/api.php?action=noahpolicy&format=json&formatversion=2";
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Two threads run policy fetches and the listeners of model futures; further tasks wait in the
   * queue.
   */
  private final ExecutorService io = Executors.newFixedThreadPool(2);
  /**
   * Open availability and generate jobs by page-supplied id; receive caps it at 4 entries and
   * finish removes them.
   */
  private final Map<String, Job> jobs = new ConcurrentHashMap<>();
  /**
   * Set while a generate job is open so at most one generation runs at a time; finish clears it.
   */
  private final AtomicBoolean generating = new AtomicBoolean(false);
  private WebView web;
  private NativeSpeech speech;
  private MediaPermissionCoordinator mediaPermissions;
  /**
   * Open speech calls by id; receive and receiveSpeech both check this map and jobs, so ids share
   * one namespace.
   */
  private final Map<String, SpeechCall> speechCalls = new ConcurrentHashMap<>();
  /**
   * Incremented at each page start; every Job, SpeechCall and reply carries the epoch it began in,
   * and a mismatch silences it.
   */
  private volatile long navigationEpoch;
  /**
   * Result of BridgeRules.trustedUrl for the URL of the latest page start.
   */
  private volatile boolean trustedPage;
  /**
   * True between onResume and onPause.
   */
  private volatile boolean foreground;
  /**
   * Created lazily in client and dropped by closeModel, always under the instance lock.
   */
  private GenerativeModel model;
  private Button reloadButton;
  /**
   * elapsedRealtime in milliseconds before which the reload button does nothing; zero means no
   * hold.
   */
  private long reloadNotBefore;
  private Runnable reloadCountdown;

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    WebView.setWebContentsDebuggingEnabled(false);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    LinearLayout navigation = new LinearLayout(this);
    navigation.setPadding(4, 4, 4, 4);
    web = new WebView(this);
    speech = new NativeSpeech(this);
    // The coordinator asks this environment whether a request may proceed and hands the policy
    // check and the Android runtime prompt back to the activity.
    mediaPermissions = new MediaPermissionCoordinator(new MediaPermissionCoordinator.Environment() {
      @Override public boolean canRequest(PermissionRequest request) {
        // The requesting origin is checked as well as the page flag, so a request proceeds only
        // when both the foreground page and the origin pass.
        return foreground && trustedPage && BridgeRules.trustedUrl(request.getOrigin().toString());
      }
      @Override public long epoch() { return navigationEpoch; }
      @Override public boolean hasPermission(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
      }
      @Override public void checkPolicy(PermissionRequest request, long epoch, String[] resources,
          MediaPermissionCoordinator.Decision decision) {
        checkMediaPolicy(request, epoch, resources, decision);
      }
      @Override public void requestPermissions(String[] permissions, int code) {
        MainActivity.this.requestPermissions(permissions, code);
      }
    });
    addButton(navigation, "Zur\u00fcck", () -> { if (web.canGoBack()) web.goBack(); });
    addButton(navigation, "Lernwelt", () -> web.loadUrl("https://learning-portal.example/"));
    addButton(navigation, "NOAH", () -> web.loadUrl("https://learning-portal.example/ainoah/"));
    reloadButton = new Button(this);
    reloadButton.setText("Neu laden");
    reloadButton.setMinHeight(48);
    reloadButton.setOnClickListener(v -> {
      // Clicks during a 429 hold are ignored even though holdReload also disables the button.
      if (SystemClock.elapsedRealtime() >= reloadNotBefore) web.reload();
    });
    navigation.addView(reloadButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    root.addView(navigation);
    root.addView(web, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    setContentView(root);

    // Scripts and DOM storage are on because the page and the injected bridge scripts need them;
    // file and content access, mixed content, script-opened windows and third-party cookies are
    // turned off.
    web.getSettings().setJavaScriptEnabled(true);
    web.getSettings().setDomStorageEnabled(true);
    web.getSettings().setAllowFileAccess(false);
    web.getSettings().setAllowContentAccess(false);
    web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    web.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
    web.getSettings().setMediaPlaybackRequiresUserGesture(true);
    CookieManager.getInstance().setAcceptCookie(true);
    CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);

    web.setWebViewClient(new WebViewClient() {
      @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
        // The epoch is bumped first so send drops any reply still bound to the old page, then open
        // jobs, the model, speech and pending media requests are torn down.
        navigationEpoch++;
        trustedPage = BridgeRules.trustedUrl(url);
        cancelAll("cancelled");
        closeModel();
        closeSpeech();
        denyMedia();
      }
      @Override public void onReceivedHttpError(WebView view, WebResourceRequest request,
          WebResourceResponse response) {
        // Only a 429 on a main-frame page accepted by trustedUrl starts a hold.
        if (request.isForMainFrame() && BridgeRules.trustedUrl(request.getUrl().toString())
            && response.getStatusCode() == 429) {
          // Retry-After is read as whole seconds; a missing header keeps 30, and a date or other
          // non-number also falls back to 30.
          long delay = 30;
          Map<String, String> headers = response.getResponseHeaders();
          if (headers != null) for (Map.Entry<String, String> entry : headers.entrySet()) {
            if ("Retry-After".equalsIgnoreCase(entry.getKey())) {
              try { delay = Long.parseLong(entry.getValue().trim()); } catch (Exception ignored) {
                delay = 30;
              }
              break;
            }
          }
          // Clamped to 30..300 seconds: Retry-After 5 gives 30, 120 stays 120, 3600 gives 300.
          long holdSeconds = Math.max(30, Math.min(300, delay));
          // Posted so the button is updated on the main thread.
          main.post(() -> holdReload(holdSeconds));
        }
      }
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Subframe navigations are left to the WebView.
        if (!request.isForMainFrame()) return false;
        if (BridgeRules.trustedUrl(request.getUrl().toString())) return false;
        // Other main-frame URLs never load in the app: with a user gesture an http or https link
        // goes to an external viewer, otherwise it is dropped, and returning true cancels the
        // WebView load either way.
        if (request.hasGesture() && Arrays.asList("https", "http")
            .contains(request.getUrl().getScheme())) {
          try { startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl())); } catch (Exception ignored) { }
        }
        return true;
      }
    });
    web.setWebChromeClient(new WebChromeClient() {
      @Override public void onPermissionRequest(PermissionRequest request) {
        // Both permission callbacks are posted so the coordinator is always driven from the main
        // looper.
        main.post(() -> mediaPermissions.begin(request));
      }
      @Override public void onPermissionRequestCanceled(PermissionRequest request) {
        main.post(() -> mediaPermissions.cancel(request));
      }
    });

    // The bridge needs both the message listener and document-start scripts; without either a
    // notice is shown and the page loads with no bridge.
    if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
        && WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
      // Registered for the portal origin only; receive still re-checks sender, frame and URL.
      WebViewCompat.addWebMessageListener(web, "_BraroRenNativeTransport",
          Collections.singleton(BridgeRules.ORIGIN), (view, message, source, mainFrame, reply) ->
              receive(view, message, source, mainFrame, reply));
      // Both scripts are joined into one document-start script so they run before page scripts; a
      // read failure, such as an asset over 16 KiB, shows the notice instead.
      try (InputStream stream = getAssets().open("native-bridge.js")) {
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
          WebViewCompat.addDocumentStartJavaScript(web, readAsset(stream)
              + "\n" + readAsset(getAssets().open("native-speech.js")),
              Collections.singleton(BridgeRules.ORIGIN));
        }
      } catch (Exception ignored) { showUnavailable(root); }
    } else showUnavailable(root);
    web.loadUrl("https://learning-portal.example/");
  }

  // Reads a bundled script of at most 16 KiB and closes the stream.
  private static String readAsset(InputStream input) throws Exception {
    // The limit is checked before each write, so a file of exactly 16 KiB passes and one byte more
    // throws.
    try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[2048];
      for (int read; (read = source.read(buffer)) != -1;) {
        if (output.size() + read > 16 * 1024) throw new IllegalStateException();
        output.write(buffer, 0, read);
      }
      return output.toString(StandardCharsets.UTF_8.name());
    }
  }

  /**
   * Buttons get equal weight, so they share the bar width evenly.
   */
  private void addButton(LinearLayout parent, String label, Runnable action) {
    Button button = new Button(this);
    button.setText(label);
    button.setMinHeight(48);
    button.setOnClickListener(v -> action.run());
    parent.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
  }

  private void showUnavailable(LinearLayout root) {
    TextView message = new TextView(this);
    message.setText(R.string.native_unavailable);
    message.setTextColor(Color.rgb(120, 30, 30));
    message.setPadding(12, 8, 12, 8);
    // Index 1 puts the notice between the navigation bar and the WebView.
    root.addView(message, 1);
  }

  /**
   * Runs on the main thread for each page message; handles cancel and speech actions directly, and
   * for availability or generate creates a Job that moves through page policy, server policy on
   * io, then checkModel.
   */
  private void receive(WebView sender, WebMessageCompat message, Uri senderUri,
      boolean mainFrame, JavaScriptReplyProxy reply) {
    // Messages from another WebView, a subframe, a rejected sender URL, a page without the
    // trustedPage flag or a non-string payload get no reply at all.
    if (sender != web || !mainFrame || !BridgeRules.trustedUrl(senderUri.toString())
        || !trustedPage || message.getType() != WebMessageCompat.TYPE_STRING) return;
    String body = message.getData();
    // The limit counts UTF-8 bytes, not characters: 20 000 two-byte characters are 40 000 bytes
    // and are dropped without a reply.
    if (body == null || body.getBytes(StandardCharsets.UTF_8).length > 32 * 1024) return;
    // id starts empty so the catch below can tell whether a valid id was read before the failure.
    String id = "";
    try {
      JSONObject json = new JSONObject(body);
      id = json.optString("id", "");
      if (!BridgeRules.validId(id)) return;
      String action = json.optString("action", "");
      // cancel ends a matching Job or SpeechCall with a reply to its own caller, then acknowledges
      // under the cancel message's id even if nothing matched.
      if ("cancel".equals(action)) {
        String targetId = json.optString("targetId", "");
        Job target = jobs.get(targetId);
        if (target != null) finish(target, error(target.id, "cancelled"));
        cancelSpeechCall(targetId, "canceled");
        send(reply, success(id), navigationEpoch);
        return;
      }
      // Speech actions skip the checks below because receiveSpeech applies its own.
      if ("speechAvailability".equals(action) || "speechSpeak".equals(action)
          || "speechStop".equals(action)) {
        receiveSpeech(json, id, action, reply);
        return;
      }
      // Only availability and generate remain, and both are refused while in the background.
      if (!foreground) { send(reply, error(id, "background"), navigationEpoch); return; }
      if (!"availability".equals(action) && !"generate".equals(action)) {
        send(reply, error(id, "invalid-request"), navigationEpoch); return;
      }
      if (!BridgeRules.validLanguage(json.optString("language", ""))) {
        send(reply, error(id, "unsupported-language"), navigationEpoch); return;
      }
      // Ids must be unused in both maps, and a fifth open job is refused as busy.
      if (jobs.containsKey(id) || speechCalls.containsKey(id) || jobs.size() >= 4) {
        send(reply, error(id, "busy"), navigationEpoch); return;
      }
      boolean generation = "generate".equals(action);
      // The prompt is parsed before the generation slot is taken, so a malformed messages array
      // throws into the catch without setting generating.
      String prompt = generation ? readPrompt(json.getJSONArray("messages")) : "";
      // A second generate while one is open is busy; availability checks may still run beside it.
      if (generation && !generating.compareAndSet(false, true)) {
        send(reply, error(id, "busy"), navigationEpoch); return;
      }
      // The Job is registered and its deadline armed before any async step, so finish can clean up
      // from any later point.
      Job job = new Job(id, navigationEpoch, generation, reply);
      jobs.put(id, job);
      job.deadline = () -> finish(job, error(job.id, "timeout"));
      // 35 seconds for generate, 8 for availability; the deadline and the real result race, and
      // done lets only the first reply.
      main.postDelayed(job.deadline, generation ? 35_000 : 8_000);
      // Asks the page for its own policy; the result comes back later on the main thread.
      web.evaluateJavascript("BraroRenNative.pagePolicy()", result -> {
        if (!eligible(job)) return;
        try { JSONObject page = pagePolicy(result);
          // present and blocked must both be JSON false; a missing key, a string or true blocks.
          if (!strictFalse(page, "present") || !strictFalse(page, "blocked")) {
          finish(job, error(job.id, "policy-blocked")); return;
        } } catch (Exception ignored) { finish(job, error(job.id, "policy-blocked")); return; }
        // The cookie is read on the main thread and handed to the io task for the fetch.
        String cookie = CookieManager.getInstance().getCookie(POLICY_URL);
        job.work = io.submit(() -> {
          try {
            JSONObject policy = fetchPolicy(cookie);
            // The server must report deviceLlm exactly true and unavailable exactly false,
            // otherwise policy-blocked; any fetch or parse error gives policy-unavailable.
            if (strictTrue(policy, "deviceLlm") && strictFalse(policy, "unavailable")) {
            // Checked again because the fetch can outlast a navigation or pause.
            if (!eligible(job)) return;
            checkModel(job, prompt);
          } else finish(job, error(job.id, "policy-blocked"));
          } catch (Exception ignored) { finish(job, error(job.id, "policy-unavailable")); }
        });
      });
    } catch (Exception ignored) {
      // A parse error replies only if a valid id was read; an already registered Job is finished
      // so its deadline and slot are freed, otherwise a direct invalid-request is sent.
      if (BridgeRules.validId(id)) {
        Job job = jobs.get(id);
        if (job != null) finish(job, error(id, "invalid-request"));
        else send(reply, error(id, "invalid-request"), navigationEpoch);
      }
    }
  }

  /**
   * Extends, never shortens, the reload hold and restarts a once-a-second countdown on the button.
   */
  private void holdReload(long seconds) {
    // max keeps a longer earlier hold: a 300 second hold followed 10 seconds later by a 30 second
    // hold still ends at the first deadline.
    reloadNotBefore = Math.max(reloadNotBefore, SystemClock.elapsedRealtime() + seconds * 1000);
    // Keeps a single countdown runnable scheduled.
    if (reloadCountdown != null) main.removeCallbacks(reloadCountdown);
    reloadCountdown = new Runnable() {
      @Override public void run() {
        // Rounds up to whole seconds: 29 001 ms left shows 30 s, and 0 ms restores the plain label
        // and enables the button.
        long remaining = Math.max(0,
            (reloadNotBefore - SystemClock.elapsedRealtime() + 999) / 1000);
        reloadButton.setEnabled(remaining == 0);
        reloadButton.setText(remaining == 0 ? "Neu laden"
            : "Neu laden (" + remaining + " s)");
        if (remaining > 0) main.postDelayed(this, 1000);
      }
    };
    reloadCountdown.run();
  }

  /**
   * A call may still act only while in the foreground with the page flag set, in the epoch it
   * began in, and before it completes.
   */
  private boolean eligible(SpeechCall call) {
    return foreground && trustedPage && navigationEpoch == call.epoch && !call.done.get();
  }

  /**
   * Availability goes straight to NativeSpeech; speak passes page policy, server policy and a
   * second page-policy check before speaking, forwarding partial results and closing on a final
   * one.
   */
  private void receiveSpeech(JSONObject json, String id, String action,
      JavaScriptReplyProxy reply) {
    // speechStop works in the background and without any policy check: it fails each open speak
    // call with that id, cancels it in NativeSpeech and replies with a final success.
    if ("speechStop".equals(action)) {
      String targetId = json.optString("targetId", "");
      if (!BridgeRules.validId(targetId)) {
        send(reply, NativeSpeech.failure(id, "invalid-argument"), navigationEpoch);
        return;
      }
      for (SpeechCall call : speechCalls.values()) {
        if ("speechSpeak".equals(call.action) && targetId.equals(call.id)) {
          completeSpeech(call, NativeSpeech.failure(call.id, "canceled"));
        }
      }
      speech.cancel(targetId);
      JSONObject response = NativeSpeech.success(id);
      NativeSpeech.put(response, "final", true);
      send(reply, response, navigationEpoch);
      return;
    }
    if (!foreground) {
      send(reply, NativeSpeech.failure(id, "not-allowed"), navigationEpoch);
      return;
    }
    // Open speech calls are capped at 4, and ids already used in either map are refused.
    if (speechCalls.containsKey(id) || jobs.containsKey(id) || speechCalls.size() >= 4) {
      send(reply, NativeSpeech.failure(id, "audio-busy"), navigationEpoch);
      return;
    }
    // Defaults stay for speechAvailability, which reads no arguments.
    String text = "";
    String language = "";
    String voiceUri = "";
    float rate = 1;
    float pitch = 1;
    float volume = 1;
    try {
      if ("speechSpeak".equals(action)) {
        // text must be a real JSON string of at most 6000 characters that is not only whitespace
        // or no-break spaces.
        if (!(json.get("text") instanceof String)) throw new IllegalArgumentException();
        text = json.getString("text");
        if (text.length() > 6000
            || text.replace('\u00a0', ' ').trim().isEmpty()) {
          throw new IllegalArgumentException();
        }
        // getString throws if language is missing, and BridgeRules.validLanguage must accept it.
        language = json.getString("language");
        if (!BridgeRules.validLanguage(language)) throw new IllegalArgumentException();
        voiceUri = json.optString("voiceURI", "");
        if (voiceUri.length() > 256) throw new IllegalArgumentException();
        // Out-of-range values are rejected, not clamped: rate 1.5 gives invalid-argument, and an
        // absent rate gives 1.0.
        rate = speechNumber(json, "rate", 1.0f, 0.65f, 1.35f);
        pitch = speechNumber(json, "pitch", 1.0f, 0.75f, 1.35f);
        volume = speechNumber(json, "volume", 1.0f, 0.0f, 1.0f);
      }
    } catch (Exception ignored) {
      send(reply, NativeSpeech.failure(id, "invalid-argument"), navigationEpoch);
      return;
    }
    SpeechCall call = new SpeechCall(id, action, navigationEpoch, reply);
    speechCalls.put(id, call);
    call.deadline = () -> completeSpeech(call, NativeSpeech.failure(id, "end-timeout"));
    // A speak call has NativeSpeech's end limit plus six seconds to finish, and availability five
    // seconds; on expiry the call fails with end-timeout.
    main.postDelayed(call.deadline,
        "speechSpeak".equals(action) ? 6_000 + NativeSpeech.endLimit(text, rate) : 5_000);
    if ("speechAvailability".equals(action)) {
      // No policy check for availability; the eligibility supplier lets NativeSpeech see when the
      // call has gone stale.
      speech.availability(id, () -> eligible(call), result -> completeSpeech(call, result));
      return;
    }
    // Effectively final copies for the lambdas below.
    String speechText = text;
    String speechLanguage = language;
    String speechVoice = voiceUri;
    float speechRate = rate;
    float speechPitch = pitch;
    float speechVolume = volume;
    web.evaluateJavascript("BraroRenNative.pagePolicy()", result -> {
      if (!eligible(call)) return;
      try {
        JSONObject page = pagePolicy(result);
        // Speech only needs blocked to be exactly false; unlike generation, present is not
        // checked.
        if (!strictFalse(page, "blocked")) {
          completeSpeech(call, NativeSpeech.failure(id, "not-allowed"));
          return;
        }
      } catch (Exception ignored) {
        completeSpeech(call, NativeSpeech.failure(id, "not-allowed"));
        return;
      }
      String cookie = CookieManager.getInstance().getCookie(POLICY_URL);
      call.work = io.submit(() -> {
        try {
          JSONObject policy = fetchPolicy(cookie);
          // Only the server's unavailable flag matters for speech, and it must be exactly false.
          if (!strictFalse(policy, "unavailable")) {
            completeSpeech(call, NativeSpeech.failure(id, "not-allowed"));
            return;
          }
          // Back on the main thread the page policy is asked again right before speaking, since it
          // may have changed during the fetch.
          main.post(() -> {
            if (!eligible(call)) return;
            web.evaluateJavascript("BraroRenNative.pagePolicy()", current -> {
              if (!eligible(call)) return;
              try {
                JSONObject page = pagePolicy(current);
                if (!strictFalse(page, "blocked")) {
                  completeSpeech(call, NativeSpeech.failure(id, "not-allowed"));
                  return;
                }
              } catch (Exception ignored) {
                completeSpeech(call, NativeSpeech.failure(id, "not-allowed"));
                return;
              }
              speech.speak(id, speechText, speechLanguage, speechVoice, speechRate,
                  speechPitch, speechVolume, () -> eligible(call), speechResult -> {
                    if (!eligible(call)) return;
                    // Results without final true are streamed to the page under the call's epoch;
                    // the first final one completes the call.
                    if (Boolean.TRUE.equals(speechResult.opt("final"))) {
                      completeSpeech(call, speechResult);
                    } else send(call.reply, speechResult, call.epoch);
                  });
            });
          });
        } catch (Exception ignored) {
          completeSpeech(call, NativeSpeech.failure(id, "not-allowed"));
        }
      });
    });
  }

  private static float speechNumber(JSONObject json, String name, float fallback,
      float minimum, float maximum) throws Exception {
    // A missing key gives the fallback; a present non-number, NaN, infinity or out-of-range value
    // throws.
    if (!json.has(name)) return fallback;
    Object value = json.get(name);
    if (!(value instanceof Number)) throw new IllegalArgumentException();
    double result = ((Number) value).doubleValue();
    if (!Double.isFinite(result) || result < minimum || result > maximum) {
      throw new IllegalArgumentException();
    }
    return (float) result;
  }

  /**
   * Single exit for a speech call: done lets only the first of result, deadline, stop or teardown
   * count, and later calls return at once.
   */
  private void completeSpeech(SpeechCall call, JSONObject result) {
    if (!call.done.compareAndSet(false, true)) return;
    // The two-argument remove leaves a newer entry with the same id untouched.
    speechCalls.remove(call.id, call);
    main.removeCallbacks(call.deadline);
    // Interrupts a policy fetch still running for this call.
    if (call.work != null && !call.work.isDone()) call.work.cancel(true);
    // A speak call that ends without ok true also stops any audio NativeSpeech started under that
    // id.
    if ("speechSpeak".equals(call.action) && !Boolean.TRUE.equals(result.opt("ok"))) {
      speech.cancel(call.id);
    }
    send(call.reply, result, call.epoch);
  }

  private void cancelSpeechCall(String id, String error) {
    SpeechCall call = speechCalls.get(id);
    if (call != null) completeSpeech(call, NativeSpeech.failure(id, error));
  }

  /**
   * Fails every open call with canceled, then closes NativeSpeech; used on page start, pause and
   * destroy.
   */
  private void closeSpeech() {
    for (SpeechCall call : speechCalls.values()) {
      completeSpeech(call, NativeSpeech.failure(call.id, "canceled"));
    }
    if (speech != null) speech.close();
  }

  /**
   * Every item must be an object with string role and content; anything else throws, which receive
   * turns into invalid-request.
   */
  private String readPrompt(JSONArray input) throws Exception {
    List<BridgeRules.Message> messages = new ArrayList<>();
    for (int i = 0; i < input.length(); i++) {
      JSONObject item = input.getJSONObject(i);
      if (!(item.get("role") instanceof String) || !(item.get("content") instanceof String)) {
        throw new IllegalArgumentException();
      }
      messages.add(new BridgeRules.Message(item.getString("role"), item.getString("content")));
    }
    return BridgeRules.prompt(messages);
  }

  private boolean eligible(Job job) {
    // Same rule as for speech calls: foreground, page flag, unchanged epoch and not yet done.
    return foreground && trustedPage && navigationEpoch == job.epoch && !job.done.get();
  }

  /**
   * Synchronized with closeModel and startInference so a model is never created while another
   * thread closes it; returns null for a stale job, which ends checkModel silently.
   */
  private synchronized GenerativeModelFutures client(Job job) {
    if (!eligible(job)) return null;
    if (model == null) model = Generation.INSTANCE.getClient();
    return GenerativeModelFutures.from(model);
  }

  /**
   * Runs on an io thread after the server policy passes; the status future's result is either
   * mapped for an availability reply or, for generate, gates a single-candidate generation whose
   * listener also runs on io.
   */
  private void checkModel(Job job, String prompt) {
    if (!eligible(job)) return;
    GenerativeModelFutures futures = client(job);
    if (futures == null) return;
    ListenableFuture<Integer> status = futures.checkStatus();
    // Stored before the done check so a concurrent finish can cancel it; if finish already ran,
    // the check below cancels it instead.
    job.inference = status;
    if (job.done.get()) { status.cancel(true); return; }
    status.addListener(() -> {
      // A stale job returns without a reply, because whatever made it stale (finish, pause or page
      // start) also finishes it.
      try {
        if (!eligible(job)) return;
        int value = status.get();
        if (!job.generation) {
          JSONObject result = success(job.id);
          result.put("availability", availability(value));
          result.put("languageSupport", "model-dependent");
          finish(job, result);
          return;
        }
        // 3 means the on-device model is available.
        if (value != 3) { finish(job, error(job.id, "model-unavailable")); return; }
        GenerateContentRequest.Builder builder =
            new GenerateContentRequest.Builder(new TextPart(prompt));
        // At most 384 output tokens, low temperature and one candidate.
        builder.setMaxOutputTokens(384);
        builder.setTemperature(0.2f);
        builder.setCandidateCount(1);
        if (!eligible(job)) return;
        ListenableFuture<GenerateContentResponse> generation =
            startInference(job, futures, builder.build());
        if (generation == null) return;
        generation.addListener(() -> {
          if (!eligible(job)) return;
          try {
            GenerateContentResponse response = generation.get();
            // Only the first candidate is used; none, null or whitespace-only text gives
            // empty-response.
            String output = response.getCandidates().isEmpty()
                ? ""
                : response.getCandidates().get(0).getText();
            if (output == null || output.trim().isEmpty()) {
              finish(job, error(job.id, "empty-response"));
              return;
            }
            JSONObject result = success(job.id);
            // Output is cut to 6000 characters, so 7000 characters of text return the first 6000.
            result.put("text", output.substring(0, Math.min(6000, output.length())));
            finish(job, result);
          } catch (Exception ignored) {
            finish(job, error(job.id, "generation-failed"));
          }
        }, io);
      } catch (Exception ignored) {
        // Status errors or failures while building the request report model-unavailable.
        finish(job, error(job.id, "model-unavailable"));
      }
    }, io);
  }

  /**
   * Registers the generation future so finish can cancel it, and cancels it itself if the job
   * finished in between.
   */
  private synchronized ListenableFuture<GenerateContentResponse> startInference(Job job,
      GenerativeModelFutures futures, GenerateContentRequest request) {
    if (!eligible(job)) return null;
    ListenableFuture<GenerateContentResponse> generation = futures.generateContent(request);
    job.inference = generation;
    if (job.done.get()) { generation.cancel(true); return null; }
    return generation;
  }

  /**
   * Any status other than 1, 2 or 3 reports unavailable.
   */
  private static String availability(int status) {
    if (status == 3) return "available";
    if (status == 1) return "downloadable";
    if (status == 2) return "downloading";
    return "unavailable";
  }

  /**
   * Single exit for a Job: done lets the first caller win, then the job is removed, its deadline
   * disarmed, its fetch and model future cancelled, the generation slot freed and the reply sent.
   */
  private void finish(Job job, JSONObject result) {
    if (!job.done.compareAndSet(false, true)) return;
    jobs.remove(job.id, job);
    main.removeCallbacks(job.deadline);
    if (job.work != null && !job.work.isDone()) job.work.cancel(true);
    if (job.inference != null && !job.inference.isDone()) job.inference.cancel(true);
    if (job.generation) {
      generating.set(false);
      // A failed or cancelled generation also closes the model, so the next request builds a new
      // client.
      if (!Boolean.TRUE.equals(result.opt("ok"))) closeModel();
    }
    send(job.reply, result, job.epoch);
  }

  /**
   * Replies are posted to the main thread and dropped if the epoch changed or the page flag is
   * cleared; posting errors are ignored.
   */
  private void send(JavaScriptReplyProxy reply, JSONObject result, long epoch) {
    main.post(() -> {
      if (epoch == navigationEpoch && trustedPage
          && WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
        try { reply.postMessage(result.toString()); } catch (Exception ignored) { }
      }
    });
  }

  /**
   * Base reply for both outcomes: id, ok true and the provider tag.
   */
  private static JSONObject success(String id) {
    JSONObject result = new JSONObject();
    try { result.put("id", id); result.put("ok", true); result.put("provider", PROVIDER); }
    catch (Exception ignored) { }
    return result;
  }

  /**
   * Reuses success, then overwrites ok with false and adds the code.
   */
  private static JSONObject error(String id, String code) {
    JSONObject result = success(id);
    try { result.put("ok", false); result.put("error", code); } catch (Exception ignored) { }
    return result;
  }

  /**
   * Iterating the concurrent map while finish removes entries is allowed; each job replies under
   * its own epoch, so after a page start send drops those replies.
   */
  private void cancelAll(String error) {
    for (Job job : jobs.values()) finish(job, error(job.id, error));
  }

  private synchronized void closeModel() {
    if (model != null) {
      try { model.close(); } catch (Exception ignored) { }
      model = null;
    }
  }

  // evaluateJavascript yields the policy as a JSON-encoded string literal.
  private static JSONObject pagePolicy(String json) throws Exception {
    // Wrapping the result in brackets lets JSONArray unescape the string literal, and the
    // unescaped text is then parsed as an object; a result that cannot be read this way throws,
    // and every caller treats that as blocked.
    JSONArray values = new JSONArray("[" + json + "]");
    return new JSONObject(values.getString(0));
  }

  private static boolean strictTrue(JSONObject value, String key) {
    // Only a JSON boolean counts: a missing key, null, 1 or the string true is neither strictly
    // true nor strictly false.
    return value.opt(key) instanceof Boolean && (Boolean) value.opt(key);
  }

  private static boolean strictFalse(JSONObject value, String key) {
    // A missing key fails here as well, so strictFalse is not the same as not strictTrue.
    return value.opt(key) instanceof Boolean && !(Boolean) value.opt(key);
  }

  /**
   * Blocking GET for io threads; redirects are not followed, so a 3xx fails like any non-200, and
   * the body, capped at 32 KiB, must hold noahpolicy with ok true and all five flags as booleans,
   * or this throws.
   */
  private static JSONObject fetchPolicy(String cookie) throws Exception {
    HttpURLConnection connection =
        (HttpURLConnection) new URL(POLICY_URL).openConnection();
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(4000);
    connection.setReadTimeout(4000);
    connection.setRequestProperty("Accept", "application/json");
    connection.setRequestProperty("Cache-Control", "no-store");
    // A null or empty cookie sends no Cookie header.
    if (cookie != null && !cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
    try {
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IllegalStateException();
      try (InputStream input = connection.getInputStream();
          ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[4096];
        for (int read; (read = input.read(buffer)) != -1;) {
          if (output.size() + read > 32 * 1024) throw new IllegalStateException();
          output.write(buffer, 0, read);
        }
        JSONObject policy = new JSONObject(output.toString(StandardCharsets.UTF_8.name()))
            .getJSONObject("noahpolicy");
        if (!strictTrue(policy, "ok")) throw new IllegalStateException();
        for (String field : Arrays.asList("enforced", "microphone", "camera", "deviceLlm",
            "unavailable")) {
          if (!(policy.opt(field) instanceof Boolean)) throw new IllegalStateException();
        }
        return policy;
      }
    } finally { connection.disconnect(); }
  }

  /**
   * Decides a media request in stages, each re-checking that the request is still current: server
   * policy on io, then page policy through a script call on the main thread; any failure or stale
   * state denies.
   */
  private void checkMediaPolicy(PermissionRequest request, long epoch, String[] resources,
      MediaPermissionCoordinator.Decision decision) {
    if (!mediaPermissions.isCurrent(request, epoch)) { decision.deny(); return; }
    String cookie = CookieManager.getInstance().getCookie(POLICY_URL);
    io.submit(() -> {
      try {
        JSONObject policy = fetchPolicy(cookie);
        // Server side: unavailable must not be true, and each requested resource needs its flag
        // true, video capture mapping to camera and every other resource to microphone, so audio
        // plus video needs both.
        boolean allowed = !strictTrue(policy, "unavailable");
        for (String resource : resources) {
          allowed &= strictTrue(policy,
              PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource) ? "camera" : "microphone");
        }
        boolean server = allowed;
        main.post(() -> {
          if (!mediaPermissions.isCurrent(request, epoch)) { decision.deny(); return; }
          if (!server) { decision.deny(); return; }
          web.evaluateJavascript("BraroRenNative.pagePolicy()", result -> {
            if (!mediaPermissions.isCurrent(request, epoch)) { decision.deny(); return; }
            try {
              JSONObject page = pagePolicy(result);
              // Page side: blocked must be exactly false and each resource's flag exactly true.
              if (!strictFalse(page, "blocked")) { decision.deny(); return; }
              for (String resource : resources) {
                if (!strictTrue(page,
                    PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)
                        ? "camera" : "microphone")) {
                  decision.deny();
                  return;
                }
              }
              decision.allow();
            } catch (Exception ignored) { decision.deny(); }
          });
        });
      } catch (Exception ignored) { main.post(decision::deny); }
    });
  }

  private void denyMedia() {
    if (mediaPermissions != null) mediaPermissions.cancel();
  }

  /**
   * Runtime permission results are forwarded to the coordinator.
   */
  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grants) {
    super.onRequestPermissionsResult(requestCode, permissions, grants);
    if (mediaPermissions != null) mediaPermissions.onAndroidResult(requestCode, permissions, grants);
  }

  @Override protected void onResume() {
    super.onResume();
    foreground = true;
    if (web != null) web.onResume();
  }

  @Override protected void onPause() {
    // Leaving the foreground ends jobs, the model, speech and media requests before the WebView
    // pauses.
    foreground = false;
    cancelAll("cancelled");
    closeModel();
    closeSpeech();
    denyMedia();
    if (web != null) {
      // Asks the page to stop its media; the guards make this a no-op when the script or method is
      // missing.
      web.evaluateJavascript(
          "window.BraroRenNative&&window.BraroRenNative.stopMedia&&window.BraroRenNative.stopMedia()",
          null);
      web.onPause();
    }
    super.onPause();
  }

  @Override protected void onDestroy() {
    // Same teardown as onPause, plus the coordinator, the countdown, the io pool and the WebView
    // itself.
    foreground = false;
    cancelAll("cancelled");
    closeModel();
    closeSpeech();
    if (mediaPermissions != null) mediaPermissions.close();
    if (reloadCountdown != null) main.removeCallbacks(reloadCountdown);
    // shutdownNow interrupts running fetches and listeners.
    io.shutdownNow();
    if (web != null) { web.destroy(); web = null; }
    super.onDestroy();
  }

  /**
   * One availability or generate request: done is the once-only guard, work holds the policy fetch
   * and inference the current model future, both cancelled by finish.
   */
  private static final class Job {
    final String id;
    final long epoch;
    final boolean generation;
    final JavaScriptReplyProxy reply;
    final AtomicBoolean done = new AtomicBoolean(false);
    /**
     * Volatile because these are set on io or main threads and read by finish from any thread.
     */
    volatile Future<?> work;
    volatile ListenableFuture<?> inference;
    /**
     * Assigned in receive right after construction and removed by finish.
     */
    Runnable deadline;
    Job(String id, long epoch, boolean generation, JavaScriptReplyProxy reply) {
      this.id = id; this.epoch = epoch; this.generation = generation; this.reply = reply;
    }
  }

  /**
   * Same lifecycle as Job for speech requests; action picks the timeout and whether completion
   * stops NativeSpeech.
   */
  private static final class SpeechCall {
    final String id;
    final String action;
    final long epoch;
    final JavaScriptReplyProxy reply;
    final AtomicBoolean done = new AtomicBoolean(false);
    Future<?> work;
    Runnable deadline;

    SpeechCall(String id, String action, long epoch, JavaScriptReplyProxy reply) {
      this.id = id;
      this.action = action;
      this.epoch = epoch;
      this.reply = reply;
    }
  }
}
