/*
 * Lambda that builds ApiClient's shared client on first use; mask 7 sets every default, so the
 * zero arguments become 15, 20 and 20 seconds.
 */
package com.vellenix.android;

import okhttp3.OkHttpClient;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class ApiClientFactory extends Lambda implements Function0 {
    public static final ApiClientFactory INSTANCE = new ApiClientFactory();

    @Override
    public final OkHttpClient invoke() {
        return ApiClient.buildClient$default(ApiClient.INSTANCE,
                0L, 0L, 0L, 7, null);
    }

    ApiClientFactory() {
        super(0);
    }
}
