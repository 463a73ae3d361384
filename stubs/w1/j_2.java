/* Kotlin stdlib under a renamed name: kotlin.io.FilesKt. copyTo's and readText's $default forms
 * pass the default values Kotlin would (8192-byte buffer, UTF-8). */
package w1;

import java.io.File;
import java.nio.charset.Charset;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

public final class j_2 {
    private j_2() {
    }

    public static File k(File source, File target, boolean overwrite, int bufferSize, int mask, Object marker) {
        return FilesKt.copyTo(source, target, (mask & 2) != 0 ? false : overwrite, (mask & 4) != 0 ? 8192 : bufferSize);
    }

    public static String b(File file, Charset charset) {
        return FilesKt.readText(file, charset);
    }

    public static String c(File file, Charset charset, int mask, Object marker) {
        return FilesKt.readText(file, (mask & 1) != 0 ? Charsets.UTF_8 : charset);
    }

    public static void e(File file, String text, Charset charset) {
        FilesKt.writeText(file, text, charset);
    }

    public static boolean l(File file) {
        return FilesKt.deleteRecursively(file);
    }
}
