/* Kotlin stdlib under a renamed name: kotlin.text.Regex (a final class, so this holds one and
 * hands each call on to it). */
package G1;

import kotlin.text.Regex;
import kotlin.text.RegexOption;

public final class j_2 {
    private final Regex regex;

    public j_2(String pattern) {
        regex = new Regex(pattern);
    }

    public j_2(String pattern, RegexOption option) {
        regex = new Regex(pattern, option);
    }

    public String g(CharSequence input, String replacement) {
        return regex.replace(input, replacement);
    }

    public boolean f(CharSequence input) {
        return regex.matches(input);
    }
}
