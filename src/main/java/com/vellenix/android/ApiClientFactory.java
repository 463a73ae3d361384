package com.vellenix.android;

import okhttp3.OkHttpClient;

import z1.l_2;

final class ApiClientFactory extends l_2 implements y1.a_2 {
    public static final ApiClientFactory INSTANCE = new ApiClientFactory();

    /**
     * Mask 7 discards all three zero arguments and applies every default timeout.
     */
    @Override
    public final OkHttpClient invoke() {
        return ApiClient.buildClient$default(ApiClient.INSTANCE,
                0L, 0L, 0L, 7, null);
    }

    ApiClientFactory() {
        super(0);
    }
}
