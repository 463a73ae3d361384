/* Kotlin stdlib under a renamed name: kotlin.collections.ArraysKt. Each member hands on to it;
 * joinToString's $default forms pass the default values Kotlin would. */
package l1;

import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function1;

public final class g_2 {
    private g_2() {
    }

    public static String D(byte[] items, CharSequence separator, CharSequence prefix, CharSequence postfix,
                           int limit, CharSequence truncated, Function1<? super Byte, ? extends CharSequence> transform,
                           int mask, Object marker) {
        return ArraysKt.joinToString(items,
                (mask & 1) != 0 ? ", " : separator,
                (mask & 2) != 0 ? "" : prefix,
                (mask & 4) != 0 ? "" : postfix,
                (mask & 8) != 0 ? -1 : limit,
                (mask & 16) != 0 ? "..." : truncated,
                (mask & 32) != 0 ? null : transform);
    }

    public static <T> String E(T[] items, CharSequence separator, CharSequence prefix, CharSequence postfix,
                               int limit, CharSequence truncated, Function1<? super T, ? extends CharSequence> transform,
                               int mask, Object marker) {
        return ArraysKt.joinToString(items,
                (mask & 1) != 0 ? ", " : separator,
                (mask & 2) != 0 ? "" : prefix,
                (mask & 4) != 0 ? "" : postfix,
                (mask & 8) != 0 ? -1 : limit,
                (mask & 16) != 0 ? "..." : truncated,
                (mask & 32) != 0 ? null : transform);
    }

    public static <T> T ab(T[] items) {
        return ArraysKt.firstOrNull(items);
    }

    public static <T> List<T> z(T[] items) {
        return ArraysKt.filterNotNull(items);
    }

    public static <T> List<T> I(T[] items) {
        return ArraysKt.toList(items);
    }
}
