/* Kotlin stdlib under a renamed name: kotlin.math.MathKt. */
package A1;

import kotlin.math.MathKt;

public final class a_2 {
    private a_2() {
    }

    public static int b(float value) {
        return MathKt.roundToInt(value);
    }
}
