package com.vellenix.android;

import K1.aa_2;

import java.util.concurrent.TimeUnit;

import y1.Function0;

import z1.l_2;

/**
 * Builds PairingClient's client from ApiClient's builder with 8- and 10-second settings.
 */
final class HttpClientFactory extends l_2 implements Function0 {
    public static final HttpClientFactory INSTANCE = new HttpClientFactory();

    HttpClientFactory() {
        super(0);
    }

    @Override
    public final aa_2 invoke() {
        return ApiClient.instance.newClientBuilder().f(8L, TimeUnit.SECONDS).H(10L, TimeUnit.SECONDS).c();
    }
}
