package com.vellenix.android;

import java.util.Arrays;

import z1.l_2;

final class HexByteFormatter extends l_2 implements y1.l_2 {
    public static final HexByteFormatter instance = new HexByteFormatter();

    HexByteFormatter() {
        super(1);
    }

    /**
     * "%02x" gives two lowercase hex digits per byte, e.g. 10 gives "0a" and -1 gives "ff".
     */
    public final CharSequence formatByte(byte it) {
        String str = String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(it)}, 1));
        z1.k_2.d(str, "format(...)");
        return str;
    }

    @Override
    public Object invoke(Object obj) {
        return formatByte(((Number) obj).byteValue());
    }
}
