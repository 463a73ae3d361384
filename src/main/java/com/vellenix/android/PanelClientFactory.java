package com.vellenix.android;

import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import okhttp3.OkHttpClient;

/**
 * Lazy factory for the panel client (PanelApi, RetroPanelAccess): 7 s to connect and 10 s each for
 * read and write, with retry on connection failure.
 */
final class PanelClientFactory extends Lambda<OkHttpClient> implements Function0<OkHttpClient> {
    public static final PanelClientFactory INSTANCE = new PanelClientFactory();

    PanelClientFactory() {
        super(0);
    }

    @Override
    public final OkHttpClient invoke() {
        return ApiClient.INSTANCE.newClientBuilder().connectTimeout(7L, TimeUnit.SECONDS).readTimeout(10L, TimeUnit.SECONDS).writeTimeout(10L, TimeUnit.SECONDS).retryOnConnectionFailure(true).build();
    }
}
