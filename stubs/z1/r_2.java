/* Kotlin stdlib under a renamed name: kotlin.jvm.internal.Ref.ObjectRef (a final class; this is
 * the same holder, with its field element named b). */
package z1;

public final class r_2<T> {
    public T b;
}
