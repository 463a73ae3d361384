package com.vellenix.android;

import java.util.Arrays;

import z1.l_2;

final class HexByteFormatter extends l_2 implements y1.l_2 {

    public static final HexByteFormatter INSTANCE = new HexByteFormatter();

    HexByteFormatter() {
        super(1);
    }

    public final CharSequence formatByte(byte b) {
        Object[] args = {Byte.valueOf(b)};
        return String.format("%02x", Arrays.copyOf(args, args.length));
    }

    @Override
    public Object invoke(Object obj) {
        return formatByte(((Number) obj).byteValue());
    }
}
