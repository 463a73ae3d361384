/* Kotlin stdlib under a renamed name: kotlin.jvm.internal.FunctionReferenceImpl, the base of
 * function references. */
package z1;

import kotlin.jvm.internal.FunctionReferenceImpl;

public abstract class j_2 extends FunctionReferenceImpl {
    protected j_2(int arity, Class<?> owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }
}
