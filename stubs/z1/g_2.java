/* Kotlin stdlib under a renamed name: kotlin.jvm.internal.DefaultConstructorMarker, the unused
 * last parameter of a $default constructor. */
package z1;

public final class g_2 {
    private g_2() {
    }
}
