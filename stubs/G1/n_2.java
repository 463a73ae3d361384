/* Kotlin stdlib under a renamed name: kotlin.text.StringsKt. Each member hands on to it; the
 * $default forms pass the default values Kotlin would. */
package G1;

import java.util.List;

import kotlin.sequences.Sequence;
import kotlin.text.StringsKt;

public final class n_2 {
    private n_2() {
    }

    public static boolean u(CharSequence cs) {
        return StringsKt.isBlank(cs);
    }

    public static CharSequence G0(CharSequence cs) {
        return StringsKt.trim(cs);
    }

    public static boolean A(CharSequence cs, CharSequence other, boolean ignoreCase, int mask, Object marker) {
        return StringsKt.contains(cs, other, (mask & 2) != 0 ? false : ignoreCase);
    }

    public static boolean s(String a, String b, boolean ignoreCase) {
        return StringsKt.equals(a, b, ignoreCase);
    }

    public static boolean ag(String s, String prefix, boolean ignoreCase, int mask, Object marker) {
        return StringsKt.startsWith(s, prefix, (mask & 2) != 0 ? false : ignoreCase);
    }

    public static String I0(String s, char... chars) {
        return StringsKt.trimEnd(s, chars);
    }

    public static boolean aj(CharSequence cs, CharSequence other, boolean ignoreCase) {
        return StringsKt.contains(cs, other, ignoreCase);
    }

    public static String A0(String s, char delimiter, String missing, int mask, Object marker) {
        return StringsKt.substringBefore(s, delimiter, (mask & 2) != 0 ? s : missing);
    }

    public static boolean ae(String s, String prefix, boolean ignoreCase) {
        return StringsKt.startsWith(s, prefix, ignoreCase);
    }

    public static String ab(String s, String oldValue, String newValue, boolean ignoreCase, int mask, Object marker) {
        return StringsKt.replace(s, oldValue, newValue, (mask & 4) != 0 ? false : ignoreCase);
    }

    public static boolean r(String s, String suffix, boolean ignoreCase, int mask, Object marker) {
        return StringsKt.endsWith(s, suffix, (mask & 2) != 0 ? false : ignoreCase);
    }

    public static List<String> n0(CharSequence cs, String[] delimiters, boolean ignoreCase, int limit, int mask, Object marker) {
        return StringsKt.split(cs, delimiters, (mask & 2) != 0 ? false : ignoreCase, (mask & 4) != 0 ? 0 : limit);
    }

    public static String O0(String s, int n) {
        return StringsKt.take(s, n);
    }

    public static String aa(String s, char oldChar, char newChar, boolean ignoreCase, int mask, Object marker) {
        return StringsKt.replace(s, oldChar, newChar, (mask & 4) != 0 ? false : ignoreCase);
    }

    public static String K0(String s, char... chars) {
        return StringsKt.trimStart(s, chars);
    }

    public static boolean q(String s, String suffix, boolean ignoreCase) {
        return StringsKt.endsWith(s, suffix, ignoreCase);
    }

    public static String H0(String s, char... chars) {
        return StringsKt.trim(s, chars);
    }

    public static String b0(String s, CharSequence prefix) {
        return StringsKt.removePrefix(s, prefix);
    }

    public static List<String> m0(CharSequence cs, char[] delimiters, boolean ignoreCase, int limit, int mask, Object marker) {
        return StringsKt.split(cs, delimiters, (mask & 2) != 0 ? false : ignoreCase, (mask & 4) != 0 ? 0 : limit);
    }

    public static int L(CharSequence cs, String str, int startIndex, boolean ignoreCase, int mask, Object marker) {
        return StringsKt.indexOf(cs, str, (mask & 2) != 0 ? 0 : startIndex, (mask & 4) != 0 ? false : ignoreCase);
    }

    public static Integer k(String s) {
        return StringsKt.toIntOrNull(s);
    }

    public static List<String> L0(CharSequence cs, int size) {
        return StringsKt.chunked(cs, size);
    }

    public static Long m(String s) {
        return StringsKt.toLongOrNull(s);
    }

    public static Sequence<String> S(CharSequence cs) {
        return StringsKt.lineSequence(cs);
    }

    public static int K(CharSequence cs, char ch, int startIndex, boolean ignoreCase, int mask, Object marker) {
        return StringsKt.indexOf(cs, ch, (mask & 2) != 0 ? 0 : startIndex, (mask & 4) != 0 ? false : ignoreCase);
    }

    public static String u0(String s, String delimiter, String missing) {
        return StringsKt.substringAfter(s, delimiter, missing);
    }

    public static String z(String s, String oldValue, String newValue, boolean ignoreCase) {
        return StringsKt.replace(s, oldValue, newValue, ignoreCase);
    }
}
