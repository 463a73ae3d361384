/* Kotlin stdlib under a half-renamed name: kotlin.text.StringsKt. Each member hands on to it. */
package G1;

import kotlin.text.StringsKt;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isBlank(CharSequence cs) {
        return StringsKt.isBlank(cs);
    }

    public static String trimEnd(String s, char... chars) {
        return StringsKt.trimEnd(s, chars);
    }

    public static CharSequence trim(CharSequence cs) {
        return StringsKt.trim(cs);
    }

    public static String trimStart(String s, char... chars) {
        return StringsKt.trimStart(s, chars);
    }

    public static boolean contains(CharSequence cs, CharSequence other, boolean ignoreCase) {
        return StringsKt.contains(cs, other, ignoreCase);
    }

    public static boolean startsWith(String s, String prefix, boolean ignoreCase) {
        return StringsKt.startsWith(s, prefix, ignoreCase);
    }

    public static boolean equalsIgnoreCase(String a, String b, boolean ignoreCase) {
        return StringsKt.equals(a, b, ignoreCase);
    }

    public static boolean hasPrefix(String s, String prefix, boolean ignoreCase) {
        return StringsKt.startsWith(s, prefix, ignoreCase);
    }

    public static int indexOf$default(CharSequence cs, char ch, int startIndex, boolean ignoreCase, int mask, Object marker) {
        return StringsKt.indexOf(cs, ch, (mask & 2) != 0 ? 0 : startIndex, (mask & 4) != 0 ? false : ignoreCase);
    }

    public static String replace$default(String s, String oldValue, String newValue, boolean ignoreCase, int mask, Object marker) {
        return StringsKt.replace(s, oldValue, newValue, (mask & 4) != 0 ? false : ignoreCase);
    }

    public static boolean startsWith$default(String s, String prefix, boolean ignoreCase, int mask, Object marker) {
        return StringsKt.startsWith(s, prefix, (mask & 2) != 0 ? false : ignoreCase);
    }
}
