/* Kotlin stdlib under a half-renamed name: kotlin.jvm.internal.Ref.FloatRef (a final class; this
 * is the same holder). */
package z1;

public final class FloatRef {
    public float element;
}
