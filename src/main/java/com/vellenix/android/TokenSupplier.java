package com.vellenix.android;

import z1.l_2;

/**
 * Each invoke decodes again; running it once is left to the lazy holder.
 */
final class TokenSupplier extends l_2 implements y1.a_2 {
    public static final TokenSupplier INSTANCE = new TokenSupplier();

    TokenSupplier() {
        super(0);
    }

    @Override
    public final String invoke() {
        return ApiTokenProvider.loadToken(ApiTokenProvider.INSTANCE);
    }
}
