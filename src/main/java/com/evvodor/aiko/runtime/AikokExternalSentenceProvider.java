/*
 * Declares an optional provider that returns one whole-sentence correction for a line, given the
 * left context, the active preedit and the internal top candidates, waiting up to a timeout.
 * Result replaces null fields with empty strings and trims the correction, so hasCorrection() is
 * false for null or whitespace-only text.
 */
package com.evvodor.aiko.runtime;

import java.util.List;

/** Optional external Korean sentence-correction provider. */
public interface AikokExternalSentenceProvider {
  boolean isAvailable();

  /** Requests one whole-sentence correction result, waiting at most the given timeout. */
  Result correct(String originalLine, String leftContext, String activePreedit, List<String> topCandidates, long timeoutMs) throws Exception;

  final class Result {
    public final String requestId;
    public final String correction;
    public final String source;
    public final String status;

    public Result(String requestId, String correction, String source, String status) {
      this.requestId = requestId == null ? "" : requestId;
      this.correction = correction == null ? "" : correction.trim();
      this.source = source == null ? "" : source;
      this.status = status == null ? "" : status;
    }

    public boolean hasCorrection() {
      return correction.length() > 0;
    }
  }
}
