/* Kotlin stdlib under a half-renamed name: kotlin.comparisons.ComparisonsKt. */
package n1;

import kotlin.comparisons.ComparisonsKt;

public final class ComparisonUtils {
    private ComparisonUtils() {
    }

    public static int compare(int a, int b) {
        return ComparisonsKt.compareValues(a, b);
    }
}
