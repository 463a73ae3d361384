package com.vellenix.android;

import K1.aa_2;

import java.util.concurrent.TimeUnit;

import z1.l_2;

final class HttpClientProvider extends l_2 implements y1.a_2 {
    public static final HttpClientProvider INSTANCE = new HttpClientProvider();

    HttpClientProvider() {
        super(0);
    }

    @Override
    public final aa_2 invoke() {
        // Builds the single client used for theme fetches, with durations of 8, 10 and 10 seconds.
        return new aa_2.a_2()
            .f(8L, TimeUnit.SECONDS)
            .H(10L, TimeUnit.SECONDS)
            .J(10L, TimeUnit.SECONDS)
            .c();
    }
}
