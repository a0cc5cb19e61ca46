/*
 * Stand-in for ML Kit GenAI Prompt (on-device model service), which no registry here serves:
 * only the members Lernwelt calls. A text part of a request.
 */
package com.google.mlkit.genai.prompt;

public final class TextPart {
  private final String text;

  public TextPart(String text) { this.text = text; }

  public String getText() { return text; }
}
