package com.vellenix.android;

import okhttp3.OkHttpClient;

import java.util.concurrent.TimeUnit;

import y1.a_2;

import z1.l_2;

final class ClientFactory extends l_2 implements a_2 {
    public static final ClientFactory INSTANCE = new ClientFactory();

    ClientFactory() {
        super(0);
    }

    @Override
    public final OkHttpClient invoke() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder().retryOnConnectionFailure(true);
        TimeUnit unit = TimeUnit.SECONDS;
        return builder.connectTimeout(8L, unit).readTimeout(12L, unit).writeTimeout(10L, unit).followRedirects(true).followSslRedirects(true).build();
    }
}
