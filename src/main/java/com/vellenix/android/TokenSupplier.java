/*
 * Kotlin no-argument function object that the lazy token field runs once, forwarding to
 * ApiTokenProvider.loadToken on the shared instance.
 */
package com.vellenix.android;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class TokenSupplier extends Lambda implements Function0 {
    public static final TokenSupplier INSTANCE = new TokenSupplier();

    TokenSupplier() {
        super(0);
    }

    @Override
    public final String invoke() {
        return ApiTokenProvider.loadToken(ApiTokenProvider.INSTANCE);
    }
}
