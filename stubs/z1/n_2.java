/* Kotlin stdlib under a renamed name: kotlin.jvm.internal.Ref.BooleanRef (a final class; this is
 * the same holder, with its field element named b). */
package z1;

public final class n_2 {
    public boolean b;
}
