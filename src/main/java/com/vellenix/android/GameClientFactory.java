/*
 * Builds an OkHttpClient with short timeouts; as a Kotlin zero-argument function it fits wherever
 * a () -> OkHttpClient is expected, and each call makes a new client.
 */
package com.vellenix.android;

import okhttp3.OkHttpClient;

import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class GameClientFactory extends Lambda implements Function0 {
    public static final GameClientFactory INSTANCE = new GameClientFactory();

    GameClientFactory() {
        // Arity 0 matches Function0.
        super(0);
    }

    @Override
    public final OkHttpClient invoke() {
        // Starts from a plain builder, not ApiClient's; callTimeout caps the whole call, retries
        // included, at 6 s.
        return new OkHttpClient.Builder().connectTimeout(3L, TimeUnit.SECONDS).readTimeout(5L, TimeUnit.SECONDS).writeTimeout(5L, TimeUnit.SECONDS).callTimeout(6L, TimeUnit.SECONDS).retryOnConnectionFailure(true).build();
    }
}
