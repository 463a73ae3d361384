/* Kotlin stdlib under a renamed name: kotlin.text.Charsets. */
package G1;

import java.nio.charset.Charset;

import kotlin.text.Charsets;

public final class d_2 {
    public static final Charset b = Charsets.UTF_8;

    private d_2() {
    }
}
