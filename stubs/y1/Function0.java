/* Kotlin stdlib under a half-renamed name: kotlin.jvm.functions.Function0. */
package y1;

public interface Function0<R> extends kotlin.jvm.functions.Function0<R> {
}
