/*
 * Formats one byte as two lower-case hex digits, for use as the per-byte transform when a digest
 * is joined into a string. Negative bytes still give two digits: (byte) -1 becomes "ff", because
 * %x formats a Byte as unsigned.
 */
package com.vellenix.android;

import java.util.Arrays;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class HexByteFormatter extends Lambda implements Function1 {
    public static final HexByteFormatter INSTANCE = new HexByteFormatter();
    public static final HexByteFormatter instance = INSTANCE;

    public final CharSequence toHex(byte value) {
        String s = String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(value)}, 1));
        Intrinsics.checkNotNullExpressionValue(s, "format(...)");
        return s;
    }

    @Override
    public Object invoke(Object obj) {
        return toHex(((Number) obj).byteValue());
    }

    HexByteFormatter() {
        super(1);
    }
}
