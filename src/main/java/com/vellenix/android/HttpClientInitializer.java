/*
 * Supplies the OkHttp client for the player activity's lazy delegate, so it is built on the first
 * getHttp() call of each activity. It follows HTTP and HTTPS redirects, retries on connection
 * failure, and uses 12 s connect/write and 18 s read timeouts.
 */
package com.vellenix.android;

import okhttp3.OkHttpClient;

import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class HttpClientInitializer extends Lambda implements Function0 {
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
