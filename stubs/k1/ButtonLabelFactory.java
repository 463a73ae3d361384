/* Kotlin stdlib under a mistaken name: kotlin.TuplesKt. */
package k1;

import kotlin.Pair;
import kotlin.TuplesKt;

public final class ButtonLabelFactory {
    private ButtonLabelFactory() {
    }

    public static <A, B> Pair<A, B> of(A first, B second) {
        return TuplesKt.to(first, second);
    }
}
