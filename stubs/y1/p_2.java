/* Kotlin stdlib under a renamed name: kotlin.jvm.functions.Function2, whose invoke appears as d. */
package y1;

public interface p_2<P1, P2, R> extends kotlin.jvm.functions.Function2<P1, P2, R> {
    R d(P1 p1, P2 p2);

    @Override
    default R invoke(P1 p1, P2 p2) {
        return d(p1, p2);
    }
}
