package com.vellenix.android;

import K1.aa_2;

import java.util.concurrent.TimeUnit;

import y1.a_2;

import z1.l_2;

/**
 * Creates the activity's HTTP client on first use. Playlist fetches and heartbeats both use it.
 */
final class HttpClientInitializer extends l_2 implements a_2 {
    public static final HttpClientInitializer INSTANCE = new HttpClientInitializer();

    public final aa_2 invoke() {
        return new aa_2.a_2()
                    .j(true)
                    .k(true)
                    .I(true)
                    .f(12L, TimeUnit.SECONDS)
                    .H(18L, TimeUnit.SECONDS)
                    .J(12L, TimeUnit.SECONDS)
                    .c();
    }

    HttpClientInitializer() {
        super(0);
    }
}
