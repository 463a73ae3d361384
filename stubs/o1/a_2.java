/* Kotlin stdlib under a renamed name: kotlin.concurrent.ThreadsKt. This is thread's $default
 * form: each mask bit stands for an argument left at Kotlin's default (start, not daemon, no
 * class loader, no name, priority -1). */
package o1;

import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.functions.Function0;

public final class a_2 {
    private a_2() {
    }

    public static Thread b(boolean start, boolean isDaemon, ClassLoader contextClassLoader, String name,
                           int priority, Function0<?> block, int mask, Object marker) {
        @SuppressWarnings("unchecked")
        Function0<kotlin.Unit> body = (Function0<kotlin.Unit>) block;
        return ThreadsKt.thread(
                (mask & 1) != 0 || start,
                (mask & 2) == 0 && isDaemon,
                (mask & 4) != 0 ? null : contextClassLoader,
                (mask & 8) != 0 ? null : name,
                (mask & 16) != 0 ? -1 : priority,
                body);
    }
}
