package com.vellenix.android;

import G1.n_2;

import java.util.Locale;

import z1.k_2;

final class LowercaseMapper extends z1.l_2 implements y1.l_2 {
    public static final LowercaseMapper INSTANCE = new LowercaseMapper();

    LowercaseMapper() {
        super(1);
    }

    /**
     * Used by dedupeKey so keys differing only in letter case collide. Locale.ROOT keeps the
     * result independent of the device language.
     */
    public final CharSequence invoke(String str) {
        String lowerCase = n_2.G0(str).toString().toLowerCase(Locale.ROOT);
        k_2.d(lowerCase, "toLowerCase(...)");
        return lowerCase;
    }

    @Override
    public Object invoke(Object value) {
        return invoke((String) value);
    }
}
