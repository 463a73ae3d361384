/*
 * A single shared no-argument function object that returns a new OkHttp client on every invoke.
 */
package com.vellenix.android;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Builds PairingClient's client from ApiClient's builder with 8- and 10-second settings.
 */
final class PairingClientFactory extends Lambda implements Function0 {
    public static final PairingClientFactory INSTANCE = new PairingClientFactory();

    PairingClientFactory() {
        // The arity passed to Lambda is zero because invoke takes no arguments.
        super(0);
    }

    @Override
    public final OkHttpClient invoke() {
        // The write timeout is left as ApiClient's builder sets it.
        return ApiClient.INSTANCE.newClientBuilder().connectTimeout(8L, TimeUnit.SECONDS).readTimeout(10L, TimeUnit.SECONDS).build();
    }
}
