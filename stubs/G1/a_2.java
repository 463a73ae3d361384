/* Kotlin stdlib under a renamed name: kotlin.text.CharsKt. */
package G1;

import kotlin.text.CharsKt;

public final class a_2 {
    private a_2() {
    }

    public static int a(int radix) {
        return CharsKt.checkRadix(radix);
    }
}
