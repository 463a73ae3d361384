package com.vellenix.android;

import K1.aa_2;

import java.util.concurrent.TimeUnit;

import z1.l_2;

final class HttpClientFactory extends l_2 implements y1.a_2 {
    public static final HttpClientFactory INSTANCE = new HttpClientFactory();

    @Override
    public final aa_2 invoke() {
        // Starts from ApiClient's builder and adds only this client's timeouts and retry setting.
        aa_2.a_2 okClientBuilder = ApiClient.instance.newClientBuilder();
        TimeUnit timeUnit = TimeUnit.SECONDS;

        // Connect, read and write timeouts, with retry on connection failure.
        return okClientBuilder
                .f(12L, timeUnit)
                .H(30L, timeUnit)
                .J(45L, timeUnit)
                .I(true)
                .c();
    }

    HttpClientFactory() {
        super(0);
    }
}
