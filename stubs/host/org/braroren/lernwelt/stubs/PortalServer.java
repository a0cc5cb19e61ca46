/*
 * Stand-in for the learning portal's server, an outside server: a small HTTPS server for the
 * portal's host on this machine (127.0.0.1, port 443) that answers the policy request
 * (api.php?action=noahpolicy) from the flags it holds, and 404 to anything else. It serves the key
 * store that the JVM trusts (javax.net.ssl.trustStore, made at build time); the hosts file given as
 * jdk.net.hosts.file points learning-portal.example at 127.0.0.1.
 */
package org.braroren.lernwelt.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PortalServer {
  /** enforced, microphone, camera, deviceLlm and unavailable, as the policy reports them. */
  public final Map<String, Boolean> flags = new ConcurrentHashMap<>();

  private final HttpsServer server;

  private PortalServer(Map<String, Boolean> initial) throws Exception {
    flags.putAll(Map.of("enforced", true, "microphone", true, "camera", true, "deviceLlm", true,
        "unavailable", false));
    flags.putAll(initial);
    char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream input = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
      keys.load(input, password);
    }
    KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509");
    managers.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(managers.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", exchange -> {
      String query = exchange.getRequestURI().getQuery();
      boolean policy = "/api.php".equals(exchange.getRequestURI().getPath()) && query != null
          && ("&" + query + "&").contains("&action=noahpolicy&");
      StringBuilder json = new StringBuilder("{\"noahpolicy\":{\"ok\":true");
      flags.forEach((name, value) -> json.append(",\"").append(name).append("\":").append(value));
      byte[] body = (policy ? json + "}}" : "{}").getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(policy ? 200 : 404, body.length);
      try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
    });
    server.start();
  }

  /** Starts the server with the default flags, overridden by the given ones. */
  public static PortalServer start(Map<String, Boolean> initial) throws Exception {
    return new PortalServer(initial);
  }

  public void stop() { server.stop(0); }
}
