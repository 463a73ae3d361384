/*
 * Supplies OkHttp clients through a Kotlin Function0: the shared INSTANCE can be passed wherever a
 * no-argument producer is expected, and each invoke call builds a new client.
 */
package com.vellenix.android;

import okhttp3.OkHttpClient;

import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class ThemeClientFactory extends Lambda implements Function0 {
    public static final ThemeClientFactory INSTANCE = new ThemeClientFactory();

    ThemeClientFactory() {
        // The arity given to Lambda is zero, matching the no-argument invoke of Function0.
        super(0);
    }

    @Override
    public final OkHttpClient invoke() {
        // Builds the single client used for theme fetches, with durations of 8, 10 and 10 seconds.
        return new OkHttpClient.Builder()
            .connectTimeout(8L, TimeUnit.SECONDS)
            .readTimeout(10L, TimeUnit.SECONDS)
            .writeTimeout(10L, TimeUnit.SECONDS)
            .build();
    }
}
