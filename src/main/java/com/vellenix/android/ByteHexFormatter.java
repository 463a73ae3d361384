/*
 * Formats one byte as two lowercase hex digits, wrapped as a one-argument Kotlin function so
 * PosterCache can pass it to joinToString.
 */
package com.vellenix.android;

import java.util.Arrays;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class ByteHexFormatter extends Lambda implements Function1 {
    public static final ByteHexFormatter instance = new ByteHexFormatter();
    ByteHexFormatter() {
        super(1);
    }

    public final CharSequence formatByte(byte value) {
        // The %x conversion treats a negative Byte as unsigned, so -1 gives "ff" and every byte
        // yields exactly two characters.
        String hex = String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(value)}, 1));
        return hex;
    }

    @Override
    public Object invoke(Object o) {
        return formatByte(((Number) o).byteValue());
    }

}
