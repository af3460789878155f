/*
 * Asks an HTTPS relay to correct a whole sentence through the draft relay contract in REVISION
 * mode. The instruction is built from the shared correction contract, a local hint and up to three
 * local candidates. correct runs the same steps as the draft provider: availability, deadline
 * budget, clamped timeouts, scheme check, POST with an optional bearer token, size cap and bounded
 * read. It then extracts fields with jsonValue. Unlike the draft path, it reads the reply's status
 * and errorCode and turns a non-OK status into an empty correction. Guard failures return status
 * strings, while I/O errors and oversized replies propagate as exceptions.
 */
package com.evvodor.aiko.runtime;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import android.os.SystemClock;

public final class AikokHttpsExternalSentenceProvider implements AikokExternalSentenceProvider {
    /**
     * Sent as contractVersion; the draft provider sends the same literal.
     */
    private static final String RELAY_CONTRACT = "AIKO-DRAFT-1";
    /**
     * Every request from this class uses this mode; callers cannot choose another.
     */
    private static final String RELAY_MODE = "REVISION";

    private final String endpoint;
    private final String bearerToken;

    public AikokHttpsExternalSentenceProvider(String endpoint, String bearerToken) {
        this.endpoint = endpoint == null ? "" : endpoint.trim();
        this.bearerToken = bearerToken == null ? "" : bearerToken.trim();
    }

    @Override
    public boolean isAvailable() {
        return endpoint.startsWith("https://") && endpoint.length() > "https://".length();
    }

    @Override
    public Result correct(String requestId, String original, String localHint,
                          java.util.List<String> localCandidates, long deadlineElapsedMillis) throws Exception {
        if (!isAvailable()) {
            return new Result(requestId, "", "HTTPS_CORRECTION", "OFF");
        }
        // The deadline is absolute milliseconds on the elapsed-realtime clock; with 300 ms left the
        // clamps below give connect 300 and read 500.
        long remainingTimeout = deadlineElapsedMillis - SystemClock.elapsedRealtime();
        if (remainingTimeout <= 0) {
            return new Result(requestId, "", "HTTPS_CORRECTION", "TIMEOUT");
        }
        int connectTimeout = (int) Math.max(120, Math.min(remainingTimeout, 1_800));
        int readTimeout = (int) Math.max(500, Math.min(remainingTimeout, 11_000));
        URL url = new URL(endpoint);
        if (!"https".equalsIgnoreCase(url.getProtocol())) {
            return new Result(requestId, "", "HTTPS_CORRECTION", "REJECT_NON_HTTPS");
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Without redirect following, a 3xx reply returns HTTP_<code> instead of reaching another
        // host.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty("Accept", "application/json");
        if (bearerToken.length() > 0) {
            connection.setRequestProperty("Authorization", "Bearer " + bearerToken);
        }
        // The instruction is built before the size check, so a long hint or long candidates count
        // toward the 32000-byte limit.
        String instruction = buildCorrectionInstruction(localHint, localCandidates);
        String body = buildRelayRequestBody(requestId, original, instruction);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > 32_000) {
            return new Result(requestId, "", "HTTPS_CORRECTION", "REQUEST_TOO_LARGE");
        }
        // Content-Length is fixed to the encoded size, and the single write must match it exactly.
        connection.setFixedLengthStreamingMode(bytes.length);
        try (OutputStream os = connection.getOutputStream()) { os.write(bytes); }
        int code = connection.getResponseCode();
        if (code < 200 || code >= 300) {
            return new Result(requestId, "", "HTTPS_CORRECTION", "HTTP_" + code);
        }
        String json = new String(readBounded(connection.getInputStream(), 32_000), StandardCharsets.UTF_8);
        if (SystemClock.elapsedRealtime() >= deadlineElapsedMillis) {
            return new Result(requestId, "", "HTTPS_CORRECTION", "TIMEOUT");
        }
        String rid = jsonValue(json, "requestId");
        String correction = jsonValue(json, "transformation");
        String source = jsonValue(json, "source");
        // An empty status counts as success, and "OK" is matched case-sensitively.
        // {"status":"FAIL","errorCode":"QUOTA"} gives status QUOTA, while {"status":"FAIL"} gives
        // FAIL. In both cases the correction is empty and the id falls back to requestId.
        String status = jsonValue(json, "status");
        if (status.length() > 0 && !"OK".equals(status)) {
            String error = jsonValue(json, "errorCode");
            return new Result(rid.length() == 0 ? requestId : rid, "",
                    source.length() == 0 ? "HTTPS_CORRECTION" : source,
                    error.length() == 0 ? status : error);
        }
        if (source.length() == 0) {
            source = "HTTPS_CORRECTION";
        }
        // On the success path too, a reply without requestId keeps the caller's id.
        return new Result(rid.length() == 0 ? requestId : rid, correction, source, "OK");
    }

    /**
     * Package-private and free of I/O, so it can be tested directly; the two constants are
     * inserted unescaped because they hold no quotes or backslashes.
     */
    static String buildRelayRequestBody(String requestId, String original, String instruction) {
        return "{\"requestId\":\"" + escape(requestId) +
                "\",\"contractVersion\":\"" + RELAY_CONTRACT +
                "\",\"mode\":\"" + RELAY_MODE +
                "\",\"instruction\":\"" + escape(instruction) +
                "\",\"original\":\"" + escape(original) + "\"}";
    }

    /**
     * Starts from the contract's instruction, then adds fixed Korean text asking for only the full
     * corrected sentence, or the original unchanged, followed by the optional labelled hint and
     * candidate parts.
     */
    static String buildCorrectionInstruction(String localHint, java.util.List<String> localCandidates) {
        StringBuilder instruction = new StringBuilder(AikokExternalCorrectionContract.instruction());
        instruction.append(" 응답은 설명 없이 교정된 전체 문장만 반환한다. 교정할 것이 없으면 원문을 그대로 반환한다.");
        String cleanHint = localHint == null ? "" : localHint.trim();
        // A null or blank hint adds no label at all.
        if (cleanHint.length() > 0) {
            instruction.append(" 로컬 문장 힌트: ").append(cleanHint);
        }
        if (localCandidates != null) {
            StringBuilder candidateText = new StringBuilder();
            // written counts non-blank candidates, and the post-increment puts " / " before all
            // but the first; [" a ", "", null, "b", "c", "d"] gives "a / b / c" and stops at
            // three.
            int written = 0;
            for (String candidate : localCandidates) {
                String clean = candidate == null ? "" : candidate.trim();
                if (clean.length() == 0) {
                    continue;
                }
                if (written++ > 0) {
                    candidateText.append(" / ");
                }
                candidateText.append(clean);
                if (written >= 3) {
                    break;
                }
            }
            // An empty list or one of only blank entries adds no candidate label.
            if (candidateText.length() > 0) {
                instruction.append(" 참고 후보: ").append(candidateText);
            }
        }
        return instruction.toString();
    }

    /**
     * A total of exactly max bytes is accepted and one more throws; the stream is closed on both
     * paths.
     */
    private static byte[] readBounded(InputStream in, int max) throws Exception {
        try (InputStream input = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[2048];
            int total = 0;
            int n;
            while ((n = input.read(chunk)) >= 0) {
                total += n;
                if (total > max) throw new IllegalStateException("response too large");
                out.write(chunk, 0, n);
            }
            return out.toByteArray();
        }
    }

    /**
     * Control chars below 0x20 other than \n \r \t are dropped rather than escaped; the extra 16
     * chars are only initial capacity.
     */
    private static String escape(String value) {
        if (value == null) return "";
        StringBuilder out = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"':  out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                default:   if (c >= 0x20) out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Matches the first "key" anywhere, including a string value equal to the key that appears
     * earlier; returns "" for a missing or non-string value, reads u with four hex digits as that
     * char and copies other escaped chars as is, so \" gives a quote.
     */
    private static String jsonValue(String json, String key) {
        if (json == null) return "";
        String needle = "\"" + key + "\"";
        int p = json.indexOf(needle);
        if (p < 0) return "";
        p = json.indexOf(':', p + needle.length());
        if (p < 0) return "";
        p++;
        while (p < json.length() && Character.isWhitespace(json.charAt(p))) p++;
        if (p >= json.length() || json.charAt(p) != '"') return "";
        p++;
        StringBuilder out = new StringBuilder();
        boolean escape = false;
        for (; p < json.length(); p++) {
            char c = json.charAt(p);
            if (escape) {
                if (c == 'n') out.append('\n');
                else if (c == 'r') out.append('\r');
                else if (c == 't') out.append('\t');
                else if (c == 'u' && p + 4 < json.length()) {
                    out.append((char) Integer.parseInt(json.substring(p + 1, p + 5), 16));
                    p += 4;
                }
                else out.append(c);
                escape = false;
            } else if (c == '\\') {
                escape = true;
            } else if (c == '"') {
                break;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
