/*
 * Static checks and prompt building for role-tagged messages. trustedUrl, validId and
 * validLanguage return false rather than throw on bad or null input. prompt validates the whole
 * list and joins it into one text block, throwing IllegalArgumentException with a short reason
 * code on any breach.
 */
package org.braroren.lernwelt;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

public final class BridgeRules {
  public static final String ORIGIN = "https://learning-portal.example";

  public static final int MAX_INPUT_BYTES = 12 * 1024;

  public static final int MAX_MESSAGES = 8;

  private BridgeRules() {
  }

  public static boolean trustedUrl(String value) {

    try {
      URI url = URI.create(value);

      return "https".equals(url.getScheme())
          && "learning-portal.example".equals(url.getHost())
          && (url.getPort() == -1 || url.getPort() == 443)
          && url.getUserInfo() == null;
    } catch (Exception exception) {

      return false;
    }
  }

  public static boolean validId(String value) {

    // One to 80 ASCII letters, digits, underscores or hyphens.
    return value != null && value.matches("[A-Za-z0-9_-]{1,80}");
  }

  public static boolean validLanguage(String value) {

    return value != null
        && value.matches("[A-Za-z]{2,3}(?:-[A-Za-z0-9]{2,8}){0,3}");
  }

  /**
   * Each message renders as its upper-cased role, a colon, a newline, the content and a blank
   * line. The byte total is checked after each message, so input-too-large can fire before a later
   * role error. The final user-role check runs only after every message passed.
   */
  public static String prompt(List<Message> messages) {

    if (messages == null || messages.isEmpty() || messages.size() > MAX_MESSAGES) {
      throw new IllegalArgumentException("invalid-request");
    }

    var builder = new StringBuilder();
    var totalBytes = 0;

    for (var index = 0; index < messages.size(); index++) {
      var message = messages.get(index);

      if (message == null || message.content == null || message.content.trim().isEmpty()
          || (!"system".equals(message.role) && !"user".equals(message.role)
              && !"assistant".equals(message.role))
          || ("system".equals(message.role) && index != 0)) {
        throw new IllegalArgumentException("invalid-request");
      }

      totalBytes += message.content.getBytes(StandardCharsets.UTF_8).length;

      if (totalBytes > MAX_INPUT_BYTES) {
        throw new IllegalArgumentException("input-too-large");
      }

      builder
          .append(message.role.toUpperCase(Locale.ROOT))
          .append(":\n")
          .append(message.content)
          .append("\n\n");
    }

    if (!"user".equals(messages.get(messages.size() - 1).role)) {
      throw new IllegalArgumentException("invalid-request");
    }

    return builder.toString();
  }

  public static final class Message {

    public final String role;

    public final String content;

    public Message(String role, String content) {

      this.role = role;
      this.content = content;
    }
  }
}
