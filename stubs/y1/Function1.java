/* Kotlin stdlib under a half-renamed name: kotlin.jvm.functions.Function1. */
package y1;

public interface Function1<P1, R> extends kotlin.jvm.functions.Function1<P1, R> {
}
