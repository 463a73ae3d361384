/* Kotlin stdlib under a renamed name: kotlin.jvm.functions.Function1. */
package y1;

public interface l_2<P1, R> extends kotlin.jvm.functions.Function1<P1, R> {
}
