package com.vellenix.android;

import java.util.Arrays;

import z1.l_2;

/**
 * Gives the same output as HexByteFormatter and is used for the signing-certificate digest.
 */
final class HexByteFormatterAlt extends l_2 implements y1.l_2 {
    public static final HexByteFormatterAlt INSTANCE = new HexByteFormatterAlt();

    public final CharSequence toHex(byte value) {
        String s = String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(value)}, 1));
        z1.k_2.d(s, "format(...)");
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
