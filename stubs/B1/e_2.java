/* Kotlin stdlib under a renamed name: kotlin.random.RandomKt. */
package B1;

import kotlin.random.RandomKt;

public final class e_2 {
    private e_2() {
    }

    public static d_2 a(int seed) {
        return new d_2(RandomKt.Random(seed));
    }

    public static d_2 b(long seed) {
        return new d_2(RandomKt.Random(seed));
    }
}
