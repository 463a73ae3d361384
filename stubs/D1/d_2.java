/* Kotlin stdlib under a renamed name: kotlin.ranges.RangesKt. */
package D1;

import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

public final class d_2 {
    private d_2() {
    }

    public static int i(int value, int min, int max) {
        return RangesKt.coerceIn(value, min, max);
    }

    public static int c(int value, int min) {
        return RangesKt.coerceAtLeast(value, min);
    }

    public static long d(long value, long min) {
        return RangesKt.coerceAtLeast(value, min);
    }

    public static float h(float value, float min, float max) {
        return RangesKt.coerceIn(value, min, max);
    }

    public static int e(int value, int max) {
        return RangesKt.coerceAtMost(value, max);
    }

    public static IntRange l(int from, int until) {
        return RangesKt.until(from, until);
    }

    public static long f(long value, long max) {
        return RangesKt.coerceAtMost(value, max);
    }
}
