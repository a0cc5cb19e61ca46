/*
 * Stand-in for ML Kit GenAI Prompt (on-device model service), which no registry here serves:
 * only the members Lernwelt calls. The plain on-device model: status 3 (available) while open,
 * and an answer computed from the prompt's last USER section.
 */
package com.google.mlkit.genai.prompt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class GenerativeModel {
  private volatile boolean closed;

  GenerativeModel() { }

  public int checkStatus() { return closed ? 0 : 3; }

  public GenerateContentResponse generateContent(GenerateContentRequest request) {
    if (closed) throw new IllegalStateException("closed");
    String prompt = request.text.getText();
    int start = prompt.lastIndexOf("USER:\n");
    String question = (start < 0 ? prompt : prompt.substring(start + 6)).trim();
    // Each word of the question is a token; the answer repeats at most maxOutputTokens of them.
    List<String> words = new ArrayList<>(Arrays.asList(question.split("\\s+")));
    String answer = String.join(" ", words.subList(0, Math.min(words.size(), request.maxOutputTokens)));
    return new GenerateContentResponse(List.of(new Candidate("Du fragst: " + answer)));
  }

  public void close() { closed = true; }
}
