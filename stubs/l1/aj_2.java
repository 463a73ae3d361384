/* Kotlin stdlib under a renamed name: kotlin.collections.SetsKt. */
package l1;

import java.util.Set;

import kotlin.collections.SetsKt;

public final class aj_2 {
    private aj_2() {
    }

    public static <T> Set<T> b() {
        return SetsKt.emptySet();
    }

    @SafeVarargs
    public static <T> Set<T> e(T... items) {
        return SetsKt.setOf(items);
    }

    @SafeVarargs
    public static <T> Set<T> c(T... items) {
        return SetsKt.linkedSetOf(items);
    }
}
