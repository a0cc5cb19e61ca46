/*
 * Stand-in for ML Kit GenAI Prompt (on-device model service), which no registry here serves:
 * only the members Lernwelt calls. A generation request and its builder.
 */
package com.google.mlkit.genai.prompt;

public final class GenerateContentRequest {
  final TextPart text;
  final int maxOutputTokens;

  private GenerateContentRequest(Builder builder) {
    text = builder.text;
    maxOutputTokens = builder.maxOutputTokens;
  }

  public static final class Builder {
    private final TextPart text;
    private int maxOutputTokens = Integer.MAX_VALUE;

    public Builder(TextPart text) { this.text = text; }

    public Builder setMaxOutputTokens(int value) { maxOutputTokens = value; return this; }

    public Builder setTemperature(float value) { return this; }

    public Builder setCandidateCount(int value) { return this; }

    public GenerateContentRequest build() { return new GenerateContentRequest(this); }
  }
}
