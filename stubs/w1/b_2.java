/* Kotlin stdlib under a renamed name: kotlin.io.ByteStreamsKt. */
package w1;

import java.io.InputStream;
import java.io.OutputStream;

import kotlin.io.ByteStreamsKt;

public final class b_2 {
    private b_2() {
    }

    public static long a(InputStream in, OutputStream out, int bufferSize) {
        return ByteStreamsKt.copyTo(in, out, bufferSize);
    }
}
