/* Kotlin stdlib under a renamed name: kotlin.text.UStringsKt. UInt.toString(radix) has no
 * Java-callable form, so the JDK's unsigned conversion gives the same text. */
package G1;

public final class ab_2 {
    private ab_2() {
    }

    public static String a(int value, int radix) {
        return Integer.toUnsignedString(value, radix);
    }
}
