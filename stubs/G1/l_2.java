/* Kotlin stdlib under a renamed name: kotlin.text.RegexOption. */
package G1;

import kotlin.text.RegexOption;

public final class l_2 {
    public static final RegexOption IGNORE_CASE = RegexOption.IGNORE_CASE;

    private l_2() {
    }
}
