/*
 * Stand-in for ML Kit GenAI Prompt (on-device model service), which no registry here serves:
 * only the members Lernwelt calls. The answers to one request.
 */
package com.google.mlkit.genai.prompt;

import java.util.List;

public final class GenerateContentResponse {
  private final List<Candidate> candidates;

  GenerateContentResponse(List<Candidate> candidates) { this.candidates = candidates; }

  public List<Candidate> getCandidates() { return candidates; }
}
