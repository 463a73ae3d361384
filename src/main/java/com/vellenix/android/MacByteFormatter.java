package com.vellenix.android;

import java.util.Arrays;

import z1.l_2;

final class MacByteFormatter extends l_2 implements y1.l_2 {
    public static final MacByteFormatter instance = new MacByteFormatter();

    MacByteFormatter() {
        super(1);
    }

    /**
     * "%02X" gives two uppercase hex digits per byte, e.g. 5 gives "05" and -86 gives "AA".
     */
    public final CharSequence formatByte(byte it) {
        String str = String.format("%02X", Arrays.copyOf(new Object[]{Byte.valueOf(it)}, 1));
        z1.k_2.d(str, "format(...)");
        return str;
    }

    @Override
    public Object invoke(Object obj) {
        return formatByte(((Number) obj).byteValue());
    }
}
