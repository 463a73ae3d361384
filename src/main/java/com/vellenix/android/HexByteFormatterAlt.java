/*
 * Formats a byte as two lower-case hex digits and is used as the transform for the
 * signing-certificate digest; for example, 10 becomes "0a". invoke first narrows any Number to a
 * byte, so 256 becomes "00".
 */
package com.vellenix.android;

import java.util.Arrays;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class HexByteFormatterAlt extends Lambda implements Function1 {
    public static final HexByteFormatterAlt INSTANCE = new HexByteFormatterAlt();

    public final CharSequence toHex(byte value) {
        String s = String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(value)}, 1));
        Intrinsics.checkNotNullExpressionValue(s, "format(...)");
        return s;
    }

    @Override
    public Object invoke(Object obj) {
        return toHex(((Number) obj).byteValue());
    }

    HexByteFormatterAlt() {
        super(1);
    }
}
