package com.vellenix.android;

import G1.n_2;

import y1.l_2;

import z1.j_2;

/**
 * Stateless; INSTANCE is the one shared copy that preloadUrls uses.
 */
final class TrimFunction extends j_2 implements l_2 {

    public static final TrimFunction INSTANCE = new TrimFunction();

    TrimFunction() {
        super(1, n_2.class, "trim", "trim(Ljava/lang/String;)Ljava/lang/String;", 1);
    }

    @Override
    public final Object invoke(Object str) {
        return n_2.G0((String) str).toString();
    }
}
