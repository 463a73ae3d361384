/*
 * Builds the OkHttpClient that ProfileImageCache obtains through LazyKt.lazy, so invoke runs on
 * first use. It starts from ApiClient's builder and overrides only the timeouts and connection
 * retry.
 */
package com.vellenix.android;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class ProfileImageClientFactory extends Lambda implements Function0 {
    public static final ProfileImageClientFactory INSTANCE = new ProfileImageClientFactory();

    @Override
    public final OkHttpClient invoke() {
        OkHttpClient.Builder okClientBuilder = ApiClient.INSTANCE.newClientBuilder();
        TimeUnit timeUnit = TimeUnit.SECONDS;

        // Connect, read and write timeouts, with retry on connection failure.
        return okClientBuilder
                .connectTimeout(12L, timeUnit)
                .readTimeout(30L, timeUnit)
                .writeTimeout(45L, timeUnit)
                .retryOnConnectionFailure(true)
                .build();
    }

    ProfileImageClientFactory() {
        // super(0) gives the lambda's arity; invoke takes no arguments.
        super(0);
    }
}
