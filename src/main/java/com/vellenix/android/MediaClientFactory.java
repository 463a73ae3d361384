package com.vellenix.android;

import okhttp3.OkHttpClient;

import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class MediaClientFactory extends Lambda implements Function0 {
    public static final MediaClientFactory INSTANCE = new MediaClientFactory();

    /**
     * Standalone client with none of ApiClient's token interceptors. It uses 7 s connect, 20 s
     * read, 15 s write, and 25 s call timeout.
     */
    @Override
    public final OkHttpClient invoke() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        TimeUnit timeUnit = TimeUnit.SECONDS;
        return builder
                .connectTimeout(7, timeUnit)
                .readTimeout(20, timeUnit)
                .writeTimeout(15, timeUnit)
                .callTimeout(25, timeUnit)
                .retryOnConnectionFailure(true)
                .build();
    }

    MediaClientFactory() {
        super(0);
    }
}
