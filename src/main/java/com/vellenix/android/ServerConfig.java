/*
 * Resolves the server base URL, preferring the server_url setting and otherwise decoding a
 * built-in hex constant as UTF-8.
 */
package com.vellenix.android;

import kotlin.text.Charsets;

public final class ServerConfig {

    public static final ServerConfig INSTANCE = new ServerConfig();

    private ServerConfig() {
    }

    /**
     * Odd length, a non-hex character or any thrown error returns "", never a partial result.
     */
    private final String decodeHex(String str) {
        if (str.length() % 2 != 0) {
            return "";
        }
        try {
            byte[] bArr = new byte[str.length() / 2];
            int i = 0;
            int i2 = 0;
            while (i < str.length()) {
                int digit = Character.digit(str.charAt(i), 16);
                int digit2 = Character.digit(str.charAt(i + 1), 16);
                if (digit < 0 || digit2 < 0) {
                    return "";
                }
                // Each digit pair forms one byte, the first digit shifted four bits: 'a' and 'f'
                // give (10 << 4) | 15 = 175.
                bArr[i2] = (byte) ((digit << 4) | digit2);
                i += 2;
                i2++;
            }
            return new String(bArr, Charsets.UTF_8);
        } catch (Throwable th) {
            return "";
        }
    }

    public static final String getBaseUrl() {
        // The "server_url" setting points the app at another server instead of the built-in one.
        String configured = AppConfigKt.setting("server_url", "");
        // Any non-empty setting is returned unchanged, without further checks.
        if (!configured.isEmpty()) {
            return configured;
        }
        return INSTANCE.decodeHex("68747470733a2f2f6675742e6e78636c6f75642e73697465");
    }
}
