/* Kotlin stdlib under a renamed name: kotlin.LazyKt. The lazy value comes from kotlin-stdlib;
 * it is handed back under the renamed Lazy type. */
package k1;

import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.jvm.functions.Function0;

public final class f_2 {
    private f_2() {
    }

    public static <T> e_2<T> b(Function0<? extends T> initializer) {
        return wrap(LazyKt.lazy(initializer));
    }

    public static <T> e_2<T> a(LazyThreadSafetyMode mode, Function0<? extends T> initializer) {
        return wrap(LazyKt.lazy(mode, initializer));
    }

    private static <T> e_2<T> wrap(kotlin.Lazy<T> lazy) {
        return new e_2<T>() {
            @Override
            public T getValue() {
                return lazy.getValue();
            }

            @Override
            public boolean isInitialized() {
                return lazy.isInitialized();
            }
        };
    }
}
