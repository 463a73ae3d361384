/* Kotlin stdlib under a renamed name: kotlin.jvm.internal.Lambda, the base of function objects. */
package z1;

import kotlin.jvm.internal.Lambda;

public abstract class l_2<R> extends Lambda<R> {
    protected l_2(int arity) {
        super(arity);
    }
}
