/*
 * Creates the HTTP client for poster downloads, built once through PosterCache's lazy holder. The
 * 12-second call timeout caps the whole request, including retries on connection failure, while
 * connect, read and write each have their own shorter limits.
 */
package com.vellenix.android;

import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import okhttp3.OkHttpClient;

final class PosterClientFactory extends Lambda implements Function0 {
    public static final PosterClientFactory instance = new PosterClientFactory();
    PosterClientFactory() {
        super(0);
    }

    @Override
    public final OkHttpClient invoke() {
        return new OkHttpClient.Builder()
                .connectTimeout(6L, TimeUnit.SECONDS)
                .readTimeout(10L, TimeUnit.SECONDS)
                .writeTimeout(6L, TimeUnit.SECONDS)
                .callTimeout(12L, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();
    }

}
