/* Kotlin stdlib under a half-renamed name: kotlin.jvm.internal.Intrinsics. */
package z1;

import kotlin.jvm.internal.Intrinsics;

public final class Assertions {
    private Assertions() {
    }

    public static boolean areEqual(Object first, Object second) {
        return Intrinsics.areEqual(first, second);
    }

    public static void checkExpressionValue(Object value, String expression) {
        Intrinsics.checkNotNullExpressionValue(value, expression);
    }
}
