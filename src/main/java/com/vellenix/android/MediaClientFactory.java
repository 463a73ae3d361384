package com.vellenix.android;

import K1.aa_2;

import java.util.concurrent.TimeUnit;

import z1.l_2;

final class MediaClientFactory extends l_2 implements y1.a_2 {
    public static final MediaClientFactory INSTANCE = new MediaClientFactory();

    /**
     * Standalone client with none of ApiClient's token interceptors. It uses 7 s connect, 20 s
     * read, 15 s write, and 25 s passed to e().
     */
    @Override
    public final aa_2 invoke() {
        aa_2.a_2 builder = new aa_2.a_2();
        TimeUnit timeUnit = TimeUnit.SECONDS;
        return builder
                .f(7, timeUnit)
                .H(20, timeUnit)
                .J(15, timeUnit)
                .e(25, timeUnit)
                .I(true)
                .c();
    }

    MediaClientFactory() {
        super(0);
    }
}
