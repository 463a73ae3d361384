package com.vellenix.android;

import java.util.Arrays;

import z1.l_2;

final class HexByteFormatter extends l_2 implements y1.l_2 {
    public static final HexByteFormatter INSTANCE = new HexByteFormatter();

    HexByteFormatter() {
        super(1);
    }

    public final CharSequence formatByte(byte value) {
        // Two lowercase digits per byte, negatives as unsigned: -1 gives "ff".
        String format = String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(value)}, 1));
        return format;
    }

    @Override
    public Object invoke(Object o) {
        return formatByte(((Number) o).byteValue());
    }
}
