/*
 * Builds a new OkHttp client on every invoke, for programme-guide requests. It retries on
 * connection failure, uses short timeouts of 8 s connect, 12 s read and 10 s write, and follows
 * redirects, including between http and https.
 */
package com.vellenix.android;

import okhttp3.OkHttpClient;

import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * A Kotlin zero-argument function object; callers share INSTANCE.
 */
final class EpgClientFactory extends Lambda implements Function0 {
    public static final EpgClientFactory INSTANCE = new EpgClientFactory();

    EpgClientFactory() {
        super(0);
    }

    @Override
    public final OkHttpClient invoke() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder().retryOnConnectionFailure(true);
        TimeUnit unit = TimeUnit.SECONDS;
        return builder.connectTimeout(8L, unit).readTimeout(12L, unit).writeTimeout(10L, unit).followRedirects(true).followSslRedirects(true).build();
    }
}
