/*
 * Stand-in for ML Kit GenAI Prompt (on-device model service), which no registry here serves:
 * only the members Lernwelt calls. Hands out model clients.
 */
package com.google.mlkit.genai.prompt;

public final class Generation {
  public static final Generation INSTANCE = new Generation();

  private Generation() { }

  public GenerativeModel getClient() { return new GenerativeModel(); }
}
