/* Kotlin stdlib under a renamed name: kotlin.Result, as runCatching uses it. A result is the
 * value itself or a kotlin.Result.Failure; the -impl members have no Java-callable form, so
 * these do their work. */
package k1;

public final class l_2 {
    public static final a_2 b = new a_2();

    private l_2() {
    }

    public static Object a(Object value) {
        return value;
    }

    public static boolean c(Object result) {
        return result instanceof kotlin.Result.Failure;
    }

    public static Throwable b(Object result) {
        return result instanceof kotlin.Result.Failure ? ((kotlin.Result.Failure) result).exception : null;
    }

    /** Result's companion. */
    public static final class a_2 {
        private a_2() {
        }
    }
}
