/*
 * Supplies OkHttp clients and request builders that share one token policy. Every client built
 * here carries two interceptors. An application interceptor sets X-App-Token and a Bearer
 * Authorization header on same-origin requests under /api. A network interceptor strips
 * X-API-Token from any hop that is not same-origin. getClient returns one lazily built client with
 * default timeouts, while buildClient makes a new client with chosen timeouts on each call. The
 * token is looked up through AppConfigKt on every intercepted request, so a changed value takes
 * effect without rebuilding a client.
 */
package com.vellenix.android;

import java.io.IOException;

import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Builds the shared HTTP client and request builders.
 * Keeps authentication headers and timeout configuration in one place.
 */
public final class ApiClient {
    /**
     * INSTANCE and instance point to the same object, and the private constructor keeps it the
     * only one.
     */
    public static final ApiClient INSTANCE = new ApiClient();
    public static final ApiClient instance = INSTANCE;

    /**
     * Built on the first getClient call through ApiClientFactory; Kotlin's default lazy is
     * synchronized, so concurrent first calls share a single client.
     */
    private static final Lazy client$delegate =
            LazyKt.lazy(ApiClientFactory.INSTANCE);

    private static final Interceptor appTokenInterceptor = ApiClient::attachAppToken;

    private static final Interceptor apiTokenInterceptor = ApiClient::attachApiToken;

    /**
     * Runs once per call as an application interceptor, before OkHttp follows redirects or
     * retries.
     */
    private static final Response attachAppToken(Interceptor.Chain chain) throws IOException {
        String fixed = "YOUR_APP_TOKEN";
        Request original = chain.request();
        Request.Builder builder = original.newBuilder();
        boolean sameOrigin = PlatformUtils.INSTANCE.isSameOrigin(original.url().toString());
        // Both tests must pass; a cross-origin URL or a path outside /api is forwarded without
        // either header.
        if (sameOrigin && INSTANCE.isApiRequest(original)) {
            String token;
            try {
                token = AppConfigKt.currentAppToken();
                // If the lookup throws or StringsKt.isBlank rejects the token, the fixed value is sent
                // instead.
                if (StringsKt.isBlank(token)) {
                    token = fixed;
                }
            } catch (Exception e) {
                token = fixed;
            }
            // header replaces any value the caller already set, so both headers always carry the
            // same token.
            builder.header("X-App-Token", token);
            builder.header("Authorization", "Bearer " + token);
        }
        return chain.proceed(builder.build());
    }

    /**
     * As a network interceptor it also sees each redirect hop, so a header set by the caller is
     * dropped as soon as a hop fails isSameOrigin.
     */
    private static final Response attachApiToken(Interceptor.Chain chain) throws IOException {
        Request original = chain.request();
        Request.Builder builder = original.newBuilder();
        boolean sameOrigin = PlatformUtils.INSTANCE.isSameOrigin(original.url().toString());
        if (!sameOrigin) {
            builder.removeHeader("X-API-Token");
        }
        return chain.proceed(builder.build());
    }

    private ApiClient() {
    }

    /**
     * The exact path "/api" matches at once; any other path depends on the StringsKt.startsWith test against
     * "/api/".
     */
    private final boolean isApiRequest(Request request) {
        // The encoded path keeps percent escapes and is compared case-sensitively, so "/API/x" or
        // "/%61pi" do not count as API paths.
        String path = request.url().encodedPath();
        if (!Intrinsics.areEqual(path, "/api")) {
            boolean underApi = StringsKt.startsWith(path, "/api/", false);
            return underApi;
        }
        return true;
    }

    /**
     * Each set mask bit replaces one timeout with its default: bit 1 connect 15 s, bit 2 read 20
     * s, bit 4 write 20 s. Example: mask 5 with readSeconds 60 gives 15, 60 and 20.
     */
    public static OkHttpClient buildClient$default(ApiClient apiClient, long connectSeconds, long readSeconds,
                                          long writeSeconds, int mask, Object marker) {
        if ((mask & 1) != 0) {
            connectSeconds = 15;
        }
        if ((mask & 2) != 0) {
            readSeconds = 20;
        }
        if ((mask & 4) != 0) {
            writeSeconds = 20;
        }
        return apiClient.buildClient(connectSeconds, readSeconds, writeSeconds);
    }

    /**
     * Each call returns a new, unshared client with the interceptors from newClientBuilder; OkHttp
     * reads a timeout of 0 as no timeout.
     */
    public final OkHttpClient buildClient(long connectSeconds, long readSeconds, long writeSeconds) {
        OkHttpClient.Builder builder = newClientBuilder();
        TimeUnit timeUnit = TimeUnit.SECONDS;
        return builder
                .connectTimeout(connectSeconds, timeUnit)
                .readTimeout(readSeconds, timeUnit)
                .writeTimeout(writeSeconds, timeUnit)
                .build();
    }

    public final OkHttpClient getClient() {
        return (OkHttpClient) client$delegate.getValue();
    }

    /**
     * Callers may keep configuring the returned builder and still inherit both interceptors.
     */
    public final OkHttpClient.Builder newClientBuilder() {
        return new OkHttpClient.Builder()
                .addInterceptor(appTokenInterceptor)
                .addNetworkInterceptor(apiTokenInterceptor)
                .retryOnConnectionFailure(true);
    }

    /**
     * OkHttp's url throws IllegalArgumentException for a string that is not a valid http or https
     * URL; no headers are added here, only by the interceptors.
     */
    public final Request.Builder newRequestBuilder(String url) {
        return new Request.Builder().url(url);
    }
}
