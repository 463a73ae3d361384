/* Kotlin stdlib under a half-renamed name: kotlin.collections.MapsKt. */
package l1;

import java.util.Map;

public final class MapsKt {
    private MapsKt() {
    }

    public static <K, V> Map<K, V> d() {
        return kotlin.collections.MapsKt.emptyMap();
    }
}
