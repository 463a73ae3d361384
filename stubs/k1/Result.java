/* Kotlin stdlib under a half-renamed name: kotlin.Result, as runCatching uses it (see l_2). */
package k1;

public final class Result {
    public static final Companion Companion = new Companion();
    public static final Companion b = Companion;

    private Result() {
    }

    public static Object a(Object value) {
        return value;
    }

    public static Object of(Object value) {
        return value;
    }

    public static boolean c(Object result) {
        return result instanceof kotlin.Result.Failure;
    }

    public static boolean isFailure(Object result) {
        return result instanceof kotlin.Result.Failure;
    }

    public static Throwable exceptionOrNull(Object result) {
        return result instanceof kotlin.Result.Failure ? ((kotlin.Result.Failure) result).exception : null;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
