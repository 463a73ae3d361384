/* Kotlin stdlib under a renamed name: kotlin.jvm.functions.Function1 (also known here under its
 * half-renamed name y1.Function1). */
package y1;

public interface l_2<P1, R> extends Function1<P1, R> {
}
