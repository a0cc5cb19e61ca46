/*
 * Stand-in for ML Kit GenAI Prompt (on-device model service), which no registry here serves:
 * only the members Lernwelt calls. Future-returning access to a model.
 */
package com.google.mlkit.genai.prompt.java;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.genai.prompt.GenerateContentRequest;
import com.google.mlkit.genai.prompt.GenerateContentResponse;
import com.google.mlkit.genai.prompt.GenerativeModel;

public final class GenerativeModelFutures {
  private final GenerativeModel model;

  private GenerativeModelFutures(GenerativeModel model) { this.model = model; }

  public static GenerativeModelFutures from(GenerativeModel model) {
    return new GenerativeModelFutures(model);
  }

  public ListenableFuture<Integer> checkStatus() {
    return Futures.immediateFuture(model.checkStatus());
  }

  public ListenableFuture<GenerateContentResponse> generateContent(GenerateContentRequest request) {
    try {
      return Futures.immediateFuture(model.generateContent(request));
    } catch (RuntimeException exception) {
      return Futures.immediateFailedFuture(exception);
    }
  }
}
