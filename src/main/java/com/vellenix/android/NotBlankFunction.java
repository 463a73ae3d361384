package com.vellenix.android;

import G1.n_2;

import y1.l_2;

import z1.j_2;

/**
 * Stateless shared instance that returns the negation of n_2.u for the string.
 */
final class NotBlankFunction extends j_2 implements l_2 {

    public static final NotBlankFunction INSTANCE = new NotBlankFunction();

    NotBlankFunction() {
        super(1, n_2.class, "isNotBlank", "isNotBlank(Ljava/lang/CharSequence;)Z", 1);
    }

    @Override
    public final Object invoke(Object str) {
        return !n_2.u((String) str);
    }
}
