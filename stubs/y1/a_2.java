/* Kotlin stdlib under a renamed name: kotlin.jvm.functions.Function0. */
package y1;

public interface a_2<R> extends kotlin.jvm.functions.Function0<R> {
}
