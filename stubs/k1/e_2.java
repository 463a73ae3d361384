/* Kotlin stdlib under a renamed name: kotlin.Lazy. */
package k1;

public interface e_2<T> extends kotlin.Lazy<T> {
}
