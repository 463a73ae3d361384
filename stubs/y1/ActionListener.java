/* Kotlin stdlib under a mistaken name: kotlin.jvm.functions.Function2, whose invoke appears as
 * onRemove. */
package y1;

public interface ActionListener<P1, P2, R> extends kotlin.jvm.functions.Function2<P1, P2, R> {
    default R onRemove(P1 p1, P2 p2) {
        return invoke(p1, p2);
    }
}
