/* Kotlin stdlib under a half-renamed name: kotlin.Lazy. */
package k1;

public interface Lazy<T> extends kotlin.Lazy<T> {
}
