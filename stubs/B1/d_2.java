/* Kotlin stdlib under a renamed name: kotlin.random.Random. The numbers come from the
 * kotlin-stdlib generator this wraps; d is nextDouble(from, until). */
package B1;

import kotlin.random.Random;

public final class d_2 extends Random {
    public static final d_2 b = new d_2(Random.Default);

    private final Random random;

    d_2(Random random) {
        this.random = random;
    }

    public double d(double from, double until) {
        return random.nextDouble(from, until);
    }

    @Override
    public int nextBits(int bitCount) {
        return random.nextBits(bitCount);
    }

    @Override
    public int nextInt() {
        return random.nextInt();
    }

    @Override
    public int nextInt(int until) {
        return random.nextInt(until);
    }

    @Override
    public double nextDouble() {
        return random.nextDouble();
    }
}
