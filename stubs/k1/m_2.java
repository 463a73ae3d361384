/* Kotlin stdlib under a renamed name: kotlin.ResultKt. */
package k1;

import kotlin.ResultKt;

public final class m_2 {
    private m_2() {
    }

    public static Object a(Throwable exception) {
        return ResultKt.createFailure(exception);
    }
}
