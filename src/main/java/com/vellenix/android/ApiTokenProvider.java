/*
 * Holds an API token as hex fragments and rebuilds it once, on first request, through a
 * thread-safe lazy value. getToken asks the lazy value, which runs TokenSupplier, which calls
 * loadToken and then decodeToken. decodeToken decodes two equal-length byte halves and interleaves
 * them. It then XORs each byte with a position-dependent mask and a repeating key, and returns the
 * text only if its SHA-256 digest matches the stored digest and its length is in range. Any
 * failure is thrown unchanged to the getToken caller.
 */
package com.vellenix.android;

import java.nio.charset.Charset;
import java.security.MessageDigest;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.collections.ArraysKt;
import kotlin.text.CharsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class ApiTokenProvider {
    public static final ApiTokenProvider INSTANCE = new ApiTokenProvider();
    private static final String[] tokenPartsA = {"TOKEN_PART_A_PLACEHOLDER"};
    private static final String[] tokenPartsB = {"TOKEN_PART_B_PLACEHOLDER"};
    private static final String[] keyHexParts = {"TOKEN_KEY_PLACEHOLDER"};
    private static final String[] digestHexParts = {"TOKEN_DIGEST_PLACEHOLDER"};
    /**
     * SYNCHRONIZED mode runs TokenSupplier under a lock, so concurrent first calls decode only
     * once and later calls reuse the cached string.
     */
    private static final Lazy lazyToken = LazyKt.lazy(LazyThreadSafetyMode.SYNCHRONIZED, TokenSupplier.INSTANCE);

    private ApiTokenProvider() {
    }

    /**
     * Static bridge that lets TokenSupplier reach the private decodeToken.
     */
    public static final String loadToken(ApiTokenProvider provider) {
        return provider.decodeToken();
    }

    /**
     * Strings of different length are rejected at once, but equal-length strings are always
     * scanned to the end, whatever the first mismatch. For example, "ab" against "ac" gives diff =
     * 'b' ^ 'c' = 1, so the result is false.
     */
    private final boolean constantTimeEquals(String value, String other) {
        if (value.length() != other.length()) {
            return false;
        }
        int diff = 0;
        int i = 0;
        int length = value.length();
        while (i < length) {
            diff |= value.charAt(i) ^ other.charAt(i);
            i++;
        }
        return diff == 0;
    }

    private final byte[] decodeHexParts(String[] parts) {
        // The parts are joined with no separator and trimmed, and the limit of -1 turns off
        // truncation. Whitespace inside the joined text is not removed and would make parseInt
        // fail.
        String hex = StringsKt.trim(ArraysKt.joinToString(parts, "", "", "", -1, "...", null)).toString();
        // An empty or odd-length string cannot form whole bytes, so it is rejected before
        // allocation.
        if (hex.length() == 0 || hex.length() % 2 != 0) {
            throw new SecurityException("retro_hex_invalid");
        }
        byte[] out = new byte[(hex.length() / 2)];
        int index = 0;
        int paramIndex = 0;
        int length = out.length;
        while (index < length) {
            String substring = hex.substring(paramIndex, paramIndex + 2);
            // Each two-character pair is parsed in base 16, and the cast wraps values above 7F, so
            // "ff" becomes 255 and then the byte -1.
            out[index] = (byte) Integer.parseInt(substring, CharsKt.checkRadix(16));
            index++;
            paramIndex += 2;
        }
        return out;
    }

    // Reassembles the token from its interleaved parts, unmasks it and checks its digest and length.
    private final String decodeToken() {
        try {
            byte[] parts = decodeHexParts(tokenPartsA);
            byte[] parts2 = decodeHexParts(tokenPartsB);
            // Equal lengths let the loop below alternate strictly without running past either
            // half.
            if (parts.length != parts2.length) {
                throw new SecurityException("retro_token_parts_invalid");
            }
            byte[] merged = new byte[(parts.length + parts2.length)];
            int firstIndex = 0;
            int secondIndex = 0;
            int length = merged.length;
            int count = 0;
            // Even positions take from the first half and odd positions from the second, so
            // [a0,a1] and [b0,b1] give [a0,b0,a1,b1].
            while (count < length) {
                byte out;
                if (count % 2 == 0) {
                    out = parts[firstIndex];
                    firstIndex++;
                } else {
                    out = parts2[secondIndex];
                    secondIndex++;
                }
                merged[count] = out;
                count++;
            }
            byte[] key = decodeHexParts(keyHexParts);
            if (key.length == 0) {
                throw new SecurityException("retro_token_key_invalid");
            }
            byte[] keyBytes = new byte[key.length];
            int keyIndex = 0;
            int length2 = keyBytes.length;
            while (keyIndex < length2) {
                // Every key byte is XORed with 99 before use.
                keyBytes[keyIndex] = (byte) (key[keyIndex] ^ 99);
                keyIndex++;
            }
            byte[] tokenBytes = new byte[merged.length];
            int tokenIndex = 0;
            int length3 = tokenBytes.length;
            while (tokenIndex < length3) {
                // Byte i is keyBytes[i % key length] ^ merged[i] ^ (37i + 47), and only the low 8
                // bits are kept. For i = 2 the mask term is 121. For i = 10 it is 417, whose low
                // byte is 161.
                tokenBytes[tokenIndex] = (byte) (((keyBytes[tokenIndex % keyBytes.length] ^ (merged[tokenIndex] & 255)) ^ ((tokenIndex * 37) + 47)) & 255);
                tokenIndex++;
            }
            Charset charset = Charsets.UTF_8;
            String token = new String(tokenBytes, charset);
            // Unlike the hex parts, the expected digest is joined without trimming, so it must
            // match the formatter's output character for character.
            String digest = ArraysKt.joinToString(digestHexParts, "", "", "", -1, "...", null);
            MessageDigest digest2 = MessageDigest.getInstance("SHA-256");
            // The digest covers the token with a fixed suffix appended, not the bare token.
            byte[] bytes = (token + "|retro-api-token-mobile-v4").getBytes(charset);
            String digestHex = ArraysKt.joinToString(digest2.digest(bytes), "", "", "", -1, "...", HexByteFormatter.INSTANCE);
            if (!constantTimeEquals(digestHex, digest)) {
                throw new SecurityException("retro_token_integrity_failed");
            } else if (token.length() >= 48 && token.length() < 97) {
                return token;
            } else {
                throw new SecurityException("retro_token_invalid");
            }
        } catch (Throwable thrown) {
            // sneakyThrow never returns, so this throw is never reached. It exists only so the
            // compiler accepts the method's exit, while checked exceptions such as a missing
            // SHA-256 provider pass through unwrapped.
            throw sneakyThrow(thrown);
        }
    }

    public final String getToken() {
        // The first call triggers the decode, and a failure there propagates to this caller.
        return (String) lazyToken.getValue();
    }

    // Rethrows any throwable unchanged, without wrapping checked exceptions.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
