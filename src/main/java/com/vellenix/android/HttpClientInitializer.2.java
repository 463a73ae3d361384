package com.vellenix.android;

import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import okhttp3.OkHttpClient;

/**
 * Lazy factory for the panel client: 7 s to connect and 10 s each for read and write, with retry
 * on connection failure.
 */
final class HttpClientInitializer extends Lambda implements Function0<OkHttpClient> {
    public static final HttpClientInitializer INSTANCE = new HttpClientInitializer();

    HttpClientInitializer() {
        super(0);
    }

    @Override
    public final OkHttpClient invoke() {
        return ApiClient.instance.newClientBuilder().connectTimeout(7L, TimeUnit.SECONDS).readTimeout(10L, TimeUnit.SECONDS).writeTimeout(10L, TimeUnit.SECONDS).retryOnConnectionFailure(true).build();
    }
}
