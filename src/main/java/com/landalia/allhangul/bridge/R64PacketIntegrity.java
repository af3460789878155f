/*
 * Computes and checks a SHA-256 digest, as 64 lowercase hex characters, over a scheme tag, the
 * original text and its wire form joined by newlines. verifies recomputes the expected wire with
 * DualPathCodec.direct, so a packet passes only when that conversion can export, matches the given
 * wire exactly, and the digest matches.
 */
package com.landalia.allhangul.bridge;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** SHA-256 envelope for paired R6-4 packets. It is not a receipt/ACK. */
public final class R64PacketIntegrity {
    public static final String SCHEME = "LandaLia-ALLHANGUL-PAIRED/1";

    private R64PacketIntegrity() {}

    public static String sha256(String original, String wire) {
        if (original == null || wire == null) {
            throw new IllegalArgumentException("null");
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest((SCHEME + "\n" + original + "\n" + wire)
                    .getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(bytes.length * 2);
            // Each byte becomes two hex digits, high nibble first; the unsigned shift and mask
            // undo sign extension, so byte 0xAB yields "ab".
            for (byte value : bytes) {
                out.append(Character.forDigit((value >>> 4) & 0xf, 16));
                out.append(Character.forDigit(value & 0xf, 16));
            }
            return out.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

    /** Direct packets verify only with both an exact wire and a matching hash. */
    public static boolean verifies(String original, String wire, String hash) {
        // The length check rejects any hash that is not 64 characters before conversion runs; the
        // comparison is case-sensitive, so an uppercase hex hash fails.
        if (original == null || wire == null || hash == null
                || hash.length() != 64) {
            return false;
        }
        DualPathCodec.Result expected = DualPathCodec.direct(original);
        return expected.canExport()
                && expected.wire.equals(wire)
                && sha256(original, wire).equals(hash);
    }
}
