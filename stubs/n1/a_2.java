/* Kotlin stdlib under a renamed name: kotlin.comparisons.ComparisonsKt. */
package n1;

import kotlin.comparisons.ComparisonsKt;

public final class a_2 {
    private a_2() {
    }

    public static <T extends Comparable<?>> int a(T a, T b) {
        return ComparisonsKt.compareValues(a, b);
    }
}
