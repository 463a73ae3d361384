/* Kotlin stdlib under a renamed name: kotlin.UInt, whose constructor keeps the int's bits. */
package k1;

public final class r_2 {
    private r_2() {
    }

    public static int a(int value) {
        return value;
    }
}
