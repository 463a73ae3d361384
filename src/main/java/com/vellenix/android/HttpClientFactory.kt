package com.vellenix.android

import K1.aa_2
import com.vellenix.android.ApiClient
import java.util.concurrent.TimeUnit

private object HttpClientFactory: () -> aa_2 {
    override fun invoke(): aa_2 {
        // Each invocation runs the builder chain again, with the values given in seconds.
        return ApiClient.newClientBuilder()
            .f(12, TimeUnit.SECONDS)
            .H(180, TimeUnit.SECONDS)
            .J(20, TimeUnit.SECONDS)
            .c()
    }
}
