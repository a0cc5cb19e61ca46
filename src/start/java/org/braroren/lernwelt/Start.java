/*
 * The start: launches MainActivity in Robolectric, the app's host, as a phone would, with the
 * portal stand-in on this machine, prints what shows, then posts page messages (one JSON object a
 * line, from standard input or the file named) over the bridge and prints every reply.
 * Arguments: server flags (enforced, microphone, camera, deviceLlm, unavailable) and page policy
 * flags (page.present, page.blocked, page.microphone, page.camera) as name=true|false, and at most
 * one file name.
 */
package org.braroren.lernwelt;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.braroren.lernwelt.stubs.PortalServer;
import org.braroren.lernwelt.stubs.ShadowWebViewCompat;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

public final class Start {
  public static void main(String[] args) {
    // Robolectric runs the app in its own class loader; the arguments cross over as a property.
    System.setProperty("lernwelt.start", String.join("\n", args));
    Result result = new JUnitCore().run(Host.class);
    result.getFailures().forEach(failure -> failure.getException().printStackTrace());
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @RunWith(RobolectricTestRunner.class)
  public static final class Host {
    @Test public void run() throws Exception {
      Map<String, Boolean> server = new HashMap<>();
      JSONObject page = new JSONObject(Page.OPEN_POLICY);
      String file = null;
      for (String argument : System.getProperty("lernwelt.start").split("\n")) {
        if (argument.isBlank()) continue;
        String[] flag = argument.split("=", 2);
        if (flag.length == 1) file = argument;
        else if (flag[0].startsWith("page.")) page.put(flag[0].substring(5), Boolean.parseBoolean(flag[1]));
        else server.put(flag[0], Boolean.parseBoolean(flag[1]));
      }
      PortalServer portal = PortalServer.start(server);
      System.out.println("portal stand-in: " + portal.flags + ", page policy: " + page);
      Page app = new Page(page.toString());
      ShadowWebViewCompat.watchReplies(reply -> System.out.println("< " + reply));
      StringBuilder bar = new StringBuilder("bar:");
      for (View button : app.buttons()) bar.append(" [").append(((Button) button).getText()).append(']');
      System.out.println(bar);
      // Between bar and WebView stands the notice, when there is one.
      if (app.root.getChildCount() > 2) {
        System.out.println("notice: " + ((TextView) app.root.getChildAt(1)).getText());
      }
      System.out.println("WebView loads: " + shadowOf(app.web).getLastLoadedUrl());
      System.out.println(ShadowWebViewCompat.listenerName() == null ? "bridge: not registered"
          : "bridge: " + ShadowWebViewCompat.listenerName() + " for "
              + ShadowWebViewCompat.listenerOrigins() + ", document-start script of "
              + ShadowWebViewCompat.script().length() + " characters for "
              + ShadowWebViewCompat.scriptOrigins());
      try (BufferedReader input = new BufferedReader(file == null
          ? new InputStreamReader(System.in) : new FileReader(file))) {
        for (String line; (line = input.readLine()) != null;) {
          if (line.isBlank()) continue;
          System.out.println("> " + line);
          try {
            app.post(line);
          } catch (org.json.JSONException notJson) {
            System.out.println("(not a JSON object: not posted)");
          }
        }
      }
      app.controller.pause().stop().destroy();
      portal.stop();
    }
  }
}
