/* Kotlin stdlib under a renamed name: kotlin.Unit (a final class; this holds its one value). */
package k1;

public final class u_2 {
    public static final kotlin.Unit a = kotlin.Unit.INSTANCE;

    private u_2() {
    }
}
