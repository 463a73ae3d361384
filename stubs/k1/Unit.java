/* Kotlin stdlib under a half-renamed name: kotlin.Unit (a final class; this holds its one value). */
package k1;

public final class Unit {
    public static final kotlin.Unit a = kotlin.Unit.INSTANCE;

    private Unit() {
    }
}
