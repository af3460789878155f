/*
 * Declares a provider that, when available, turns an original string and its surrounding left,
 * active and right context into one draft result within a timeout. Result replaces each null field
 * with an empty string and also trims the text.
 */
package com.evvodor.aiko.runtime;

/** Draft-intelligence provider contract. */
public interface AikokExternalDraftProvider {
  boolean isAvailable();

  /** Fetches one draft transformation, waiting at most the given timeout. */
  Result transform(String original, String leftContext, String active, String rightContext, long timeoutMs) throws Exception;

  final class Result {
    public final String requestId;
    public final String text;
    public final String source;
    public final String status;

    public Result(String requestId, String text, String source, String status) {
      this.requestId = s(requestId);
      this.text = s(text).trim();
      this.source = s(source);
      this.status = s(status);
    }

    private static String s(String v) {
      return v == null ? "" : v;
    }
  }
}
