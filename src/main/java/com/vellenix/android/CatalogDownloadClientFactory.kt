package com.vellenix.android

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/** The client M3UCacheService downloads the catalogue with: long reads for large lists. */
internal object CatalogDownloadClientFactory: () -> OkHttpClient {
    override fun invoke(): OkHttpClient {
        // Each invocation runs the builder chain again, with the values given in seconds.
        return ApiClient.INSTANCE.newClientBuilder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(180, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .build()
    }
}
