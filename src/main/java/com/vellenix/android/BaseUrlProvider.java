package com.vellenix.android;

import z1.l_2;

final class BaseUrlProvider extends l_2 implements y1.a_2 {
    public static final BaseUrlProvider INSTANCE = new BaseUrlProvider();

    /**
     * Rebuilds the base URL from the masked codes. It runs only when baseUrl$delegate first needs
     * a value.
     */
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
