/*
 * Checks a shown brand label against an expected one and, on failure, replaces an activity's
 * content with an error screen. getBrandLabel asks the native bridge for a label and accepts it
 * only if its SHA-256 hex matches the joined LABEL_HASH_PARTS. Otherwise it decodes the hex
 * fallback parts. isValidBrandLabel requires the given text both to equal that label and to hash
 * to the expected digest.
 */
package com.vellenix.android;

import android.app.Activity;

import java.security.MessageDigest;

import kotlin.collections.ArraysKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class IntegrityCheck {

    public static final IntegrityCheck INSTANCE = new IntegrityCheck();
    /**
     * Hex pieces that decodeHex joins and turns into UTF-8 text when the native label is
     * unavailable or fails the hash check.
     */
    private static final String[] FALLBACK_LABEL_PARTS = {
        "44657365",
        "6e766f6c",
        "7669646f",
        "20706f72",
        "20544845",
        "46554c4c"
    };

    /**
     * The four 16-character parts join to 64 hex characters, the length of a SHA-256 digest in
     * hex. The hash comparisons ignore case.
     */
    private static final String[] LABEL_HASH_PARTS = {
        "7388e22b7a14c43c",
        "970a903ee2e8dcfc",
        "157573caea9a57b6",
        "ab2a2b5c1f92b1e0"
    };

    private IntegrityCheck() {}

    /**
     * A null input is treated as empty. Both tests must pass, so if getBrandLabel fell back to the
     * decoded label, that text must also match the expected hash.
     */
    public static final boolean isValidBrandLabel(CharSequence charSequence) {
        String text = charSequence != null ? charSequence.toString() : null;
        if (text == null) text = "";
        String label = getBrandLabel();
        if (!text.equals(label)) {
            return false;
        }
        String hash = INSTANCE.sha256Hex(text);
        // Empty separator, prefix and postfix with a limit of -1 join the parts with nothing
        // between them and no truncation.
        String expected = ArraysKt.joinToString(LABEL_HASH_PARTS, "", "", "", -1, "...", null);
        return StringsKt.equals(hash, expected, true);
    }

    public static final void showIntegrityError(Activity activity) {
        // Does nothing for an activity that is finishing or destroyed, since its content would not
        // be shown.
        if (activity.isFinishing()) return;
        if (activity.isDestroyed()) return;

        activity.getWindow().addFlags(8192);
        float density = activity.getResources().getDisplayMetrics().density;

        android.widget.LinearLayout root = new android.widget.LinearLayout(activity);
        root.setOrientation(android.widget.LinearLayout.VERTICAL);
        root.setGravity(android.view.Gravity.CENTER);
        root.setPadding(dp(density, 28), dp(density, 28), dp(density, 28), dp(density, 28));
        root.setBackgroundColor(android.graphics.Color.rgb(5, 8, 14));

        android.widget.TextView title = new android.widget.TextView(activity);
        title.setText("Integridade do aplicativo inválida");
        title.setTextColor(android.graphics.Color.WHITE);
        title.setTextSize(20.0f);
        title.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        title.setGravity(android.view.Gravity.CENTER);
        root.addView(title, new android.widget.LinearLayout.LayoutParams(
            android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 
            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));

        android.widget.TextView body = new android.widget.TextView(activity);
        body.setText("Reinstale uma versão original assinada pela NOVAPLAY.");
        body.setTextColor(0xbfffffff);
        body.setTextSize(13.0f);
        body.setGravity(android.view.Gravity.CENTER);
        body.setPadding(0, dp(density, 10), 0, 0);
        root.addView(body, new android.widget.LinearLayout.LayoutParams(
            android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 
            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));

        activity.setContentView(root);
    }

    /**
     * Truncates toward zero. For example, 28 at density 2.75 gives 77.
     */
    private static final int dp(float density, int dp) {
        return (int) (dp * density);
    }

    public static final String getBrandLabel() {
        String result;
        try {
            NativeRetroCore core = NativeRetroCore.INSTANCE;
            // Any Throwable from the native bridge, or an unavailable bridge, leaves the result
            // blank, which sends it straight to the fallback.
            result = core.bridgeAvailable() ? core.nativeBrandLabel() : "";
        } catch (Throwable t) {
            result = "";
        }

        if (!StringsKt.isBlank(result)) {
            String hash = INSTANCE.sha256Hex(result);
            String expected = ArraysKt.joinToString(LABEL_HASH_PARTS, "", "", "", -1, "...", null);
            if (StringsKt.equals(hash, expected, true)) {
                return result;
            }
        }
        return INSTANCE.decodeHex(FALLBACK_LABEL_PARTS);
    }

    /**
     * Reads two hex characters per byte, so "7a" yields byte 122. A trailing odd character is
     * ignored, and any invalid pair makes parseInt throw, which returns an empty string.
     */
    private final String decodeHex(String[] parts) {
        try {
            String hex = ArraysKt.joinToString(parts, "", "", "", -1, "...", null);
            int len = hex.length() / 2;
            byte[] bytes = new byte[len];
            for (int i = 0; i + 1 < hex.length(); i += 2) {
                String byteHex = hex.substring(i, i + 2);
                bytes[i / 2] = (byte) Integer.parseInt(byteHex, 16);
            }
            return new String(bytes, Charsets.UTF_8);
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Each digest byte is formatted by HexByteFormatter and joined without separators. Any failure
     * returns an empty string, which can never equal the 64-character expected value.
     */
    private final String sha256Hex(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hashBytes = digest.digest(input.getBytes(Charsets.UTF_8));
            return ArraysKt.joinToString(hashBytes, "", "", "", -1, "...", HexByteFormatter.INSTANCE);
        } catch (Throwable t) {
            return "";
        }
    }
}
