package com.vellenix.android;

import K1.aa_2;

import java.util.concurrent.TimeUnit;

import z1.l_2;

/**
 * Builds the panel client from ApiClient.instance's builder, with 7-second and 10-second durations
 * passed to f and H.
 */
final class HttpClientFactory extends l_2 implements y1.a_2 {
    public static final HttpClientFactory INSTANCE = new HttpClientFactory();

    @Override
    public final aa_2 invoke() {
        return ApiClient.instance.newClientBuilder()
                .f(7L, TimeUnit.SECONDS)
                .H(10L, TimeUnit.SECONDS)
                .I(true)
                .c();
    }

    HttpClientFactory() {
        super(0);
    }
}
