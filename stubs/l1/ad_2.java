/* Kotlin stdlib under a renamed name: kotlin.collections.MapsKt. */
package l1;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class ad_2 {
    private ad_2() {
    }

    public static <K, V> Map<K, V> b(Pair<? extends K, ? extends V> pair) {
        return MapsKt.mapOf(pair);
    }

    @SafeVarargs
    public static <K, V> Map<K, V> g(Pair<? extends K, ? extends V>... pairs) {
        return MapsKt.mapOf(pairs);
    }

    @SafeVarargs
    public static <K, V> Map<K, V> e(Pair<? extends K, ? extends V>... pairs) {
        return MapsKt.mutableMapOf(pairs);
    }
}
