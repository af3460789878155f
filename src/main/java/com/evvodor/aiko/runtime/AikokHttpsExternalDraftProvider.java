/*
 * Sends a draft-transformation request to an HTTPS relay as a hand-built JSON POST and returns a
 * Result. Guard failures come back as status strings: OFF, TIMEOUT, REJECT_NON_HTTPS,
 * REQUEST_TOO_LARGE, HTTP_<code> and REQUEST_ID_MISMATCH. transform turns the absolute deadline on
 * the elapsed-realtime clock into a remaining budget and derives clamped connect and read timeouts
 * from it. It escapes each field with esc, caps the
 * request at 32000 bytes and reads at most 32000 response bytes through readBounded. value then
 * pulls single string fields out of the response by text search, with no JSON parser. I/O errors
 * and an oversized response propagate as exceptions.
 */
package com.evvodor.aiko.runtime;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import android.os.SystemClock;

public final class AikokHttpsExternalDraftProvider implements AikokExternalDraftProvider {
    private final String endpoint;
    private final String bearerToken;

    public AikokHttpsExternalDraftProvider(String endpoint, String bearerToken) {
        // Null becomes an empty string, so later checks need no null tests, and surrounding spaces
        // are removed once here.
        this.endpoint = endpoint == null ? "" : endpoint.trim();
        this.bearerToken = bearerToken == null ? "" : bearerToken.trim();
    }

    @Override public boolean isAvailable() {
        return endpoint.startsWith("https://") && endpoint.length() > "https://".length();
    }

    @Override public Result transform(String requestId, String mode, String original, String instruction,
                                      long deadlineElapsedMillis) throws Exception {
        if (!isAvailable()) {
            return new Result(requestId, "", "HTTPS_DRAFT", "OFF");
        }
        // Deadline-aware: a timed-out relay never returns success.
        long remainingTimeout = deadlineElapsedMillis - SystemClock.elapsedRealtime();
        if (remainingTimeout <= 0) {
            return new Result(requestId, "", "HTTPS_DRAFT", "TIMEOUT");
        }
        URL u = new URL(endpoint);
        // The endpoint is checked again on the parsed URL, whose scheme comparison ignores case.
        if (!"https".equalsIgnoreCase(u.getProtocol())) {
            return new Result(requestId, "", "HTTPS_DRAFT", "REJECT_NON_HTTPS");
        }
        HttpURLConnection c = (HttpURLConnection) u.openConnection();
        // Redirects are not followed, so a 3xx reply ends in the HTTP_<code> branch.
        c.setInstanceFollowRedirects(false);
        // Connect timeout is clamped to 120..1800 ms and read timeout to 500..11000 ms: 5000 left
        // gives 1800 and 5000, while 50 left gives 120 and 500, so the floors can exceed the
        // budget, and a reply read after the deadline is a TIMEOUT; the caps keep the int casts in
        // range.
        c.setConnectTimeout((int) Math.max(120, Math.min(remainingTimeout, 1800)));
        c.setReadTimeout((int) Math.max(500, Math.min(remainingTimeout, 11000)));
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        c.setRequestProperty("Accept", "application/json");
        if (bearerToken.length() > 0) {
            c.setRequestProperty("Authorization", "Bearer " + bearerToken);
        }
        String body = "{\"requestId\":\"" + esc(requestId) +
                "\",\"contractVersion\":\"AIKO-DRAFT-1\",\"mode\":\"" + esc(mode) +
                "\",\"instruction\":\"" + esc(instruction) +
                "\",\"original\":\"" + esc(original) + "\"}";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The limit counts UTF-8 bytes, not chars, so a Hangul syllable costs three bytes; nothing
        // has been written to the connection yet when this returns.
        if (bytes.length > 32000) {
            return new Result(requestId, "", "HTTPS_DRAFT", "REQUEST_TOO_LARGE");
        }
        // Content-Length is fixed to the exact byte count, so the single write below must supply
        // exactly bytes.length bytes.
        c.setFixedLengthStreamingMode(bytes.length);
        try (OutputStream os = c.getOutputStream()) { os.write(bytes); }
        int code = c.getResponseCode();
        // On a non-2xx code the body is never read.
        if (code < 200 || code >= 300) {
            return new Result(requestId, "", "HTTPS_DRAFT", "HTTP_" + code);
        }
        String json = new String(readBounded(c.getInputStream(), 32000), StandardCharsets.UTF_8);
        if (SystemClock.elapsedRealtime() >= deadlineElapsedMillis) {
            return new Result(requestId, "", "HTTPS_DRAFT", "TIMEOUT");
        }
        String rid = value(json, "requestId");
        String result = value(json, "transformation");
        String source = value(json, "source");
        // A reply without requestId answers this request, one with another id does not; the status
        // is OK whatever the reply's own status says.
        if (rid.length() > 0 && !rid.equals(requestId)) {
            return new Result(rid, "", "HTTPS_DRAFT", "REQUEST_ID_MISMATCH");
        }
        return new Result(requestId, result, source.length() == 0 ? "HTTPS_DRAFT" : source, "OK");
    }

    /**
     * Chunks of 2048 bytes are counted before being copied; a total of exactly max is accepted and
     * max+1 throws, and the stream is closed either way.
     */
    private static byte[] readBounded(InputStream in, int max) throws Exception {
        try (InputStream input = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] b = new byte[2048]; int n; int total=0;
            while ((n=input.read(b))>=0) { total+=n; if(total>max) throw new IllegalStateException("response too large"); out.write(b,0,n);} return out.toByteArray();
        }
    }

    private static String esc(String s) {
        if (s==null) return "";
        StringBuilder b=new StringBuilder();
        for(int i=0;i<s.length();i++){char ch=s.charAt(i); switch(ch){case '"':b.append("\\\"");break;case '\\':b.append("\\\\");break;case '\n':b.append("\\n");break;case '\r':b.append("\\r");break;case '\t':b.append("\\t");break;default:if(ch>=0x20)b.append(ch);}}
        return b.toString();
    }

    /**
     * Takes the first "key" match anywhere in the text and returns "" if it is missing or its
     * value is not a string; besides \n \r \t and u with four hex digits, an escaped char is
     * copied as is, so \" gives a quote, and an unterminated string returns what was read.
     */
    private static String value(String json, String key) {
        if (json==null) {
            return "";
        }
        String needle="\""+key+"\"";
        int p=json.indexOf(needle);
        if (p<0) {
            return "";
        }
        p=json.indexOf(':',p+needle.length());
        if(p<0) {
            return "";
        }
        p++;
        while(p<json.length()&&Character.isWhitespace(json.charAt(p))) {
            p++;
        }
        if(p>=json.length()||json.charAt(p)!='"') {
            return "";
        }
        p++;
        StringBuilder b=new StringBuilder();
        boolean esc=false;
        for(;p<json.length();p++){char ch=json.charAt(p);
            if(esc){
                if(ch=='n') {
                    b.append('\n');
                } else if(ch=='r') {
                    b.append('\r');
                } else if(ch=='t') {
                    b.append('\t');
                } else if(ch=='u' && p+4<json.length()) {
                    b.append((char) Integer.parseInt(json.substring(p+1,p+5),16));
                    p+=4;
                } else {
                    b.append(ch);
                }
                esc=false;
            } else if(ch=='\\') {
                esc=true;
            } else if(ch=='"') {
                break;
            } else {
                b.append(ch);
            }
        }
        return b.toString();
    }
}
