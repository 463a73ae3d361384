package com.vellenix.android;

import okhttp3.OkHttpClient;

import java.util.concurrent.TimeUnit;

import y1.a_2;

import z1.l_2;

/**
 * Creates the activity's HTTP client on first use. Playlist fetches and heartbeats both use it.
 */
final class HttpClientInitializer extends l_2 implements a_2 {
    public static final HttpClientInitializer INSTANCE = new HttpClientInitializer();

    public final OkHttpClient invoke() {
        return new OkHttpClient.Builder()
                    .followRedirects(true)
                    .followSslRedirects(true)
                    .retryOnConnectionFailure(true)
                    .connectTimeout(12L, TimeUnit.SECONDS)
                    .readTimeout(18L, TimeUnit.SECONDS)
                    .writeTimeout(12L, TimeUnit.SECONDS)
                    .build();
    }

    HttpClientInitializer() {
        super(0);
    }
}
