/*
 * Stand-in for ML Kit GenAI Prompt (on-device model service), which no registry here serves:
 * only the members Lernwelt calls. One generated answer.
 */
package com.google.mlkit.genai.prompt;

public final class Candidate {
  private final String text;

  Candidate(String text) { this.text = text; }

  public String getText() { return text; }
}
