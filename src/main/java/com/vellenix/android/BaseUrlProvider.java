/*
 * Function0 that rebuilds MediaUrlResolver's base URL by turning each int of its masked array back
 * into one character; MediaUrlResolver uses it as the lazy initializer behind getBaseUrl.
 */
package com.vellenix.android;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class BaseUrlProvider extends Lambda implements Function0 {
    public static final BaseUrlProvider INSTANCE = new BaseUrlProvider();

    @Override
    public final String invoke() {
        StringBuilder sb = new StringBuilder();
        // Each stored code is XOR-masked with 90
        for (int b : MediaUrlResolver.getEncodedBaseUrl()) {
            sb.append((char) (b ^ 90));
        }
        return sb.toString();
    }

    BaseUrlProvider() {
        super(0);
    }
}
