/* Kotlin stdlib under a renamed name: kotlin.TuplesKt. */
package k1;

import kotlin.Pair;
import kotlin.TuplesKt;

public final class q_2 {
    private q_2() {
    }

    public static <A, B> Pair<A, B> a(A first, B second) {
        return TuplesKt.to(first, second);
    }
}
