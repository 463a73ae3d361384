package com.vellenix.android;

import K1.aa_2;

import java.util.concurrent.TimeUnit;

final class ClientFactory extends z1.l_2 implements y1.a_2 {
    public static final ClientFactory INSTANCE = new ClientFactory();

    ClientFactory() {
        super(0);
    }

    @Override
    public final aa_2 invoke() {
        // Builds the client that getClient returns for every endpoint request. Each duration set
        // here is between three and six seconds.
        return new aa_2.a_2().f(3L, TimeUnit.SECONDS).H(5L, TimeUnit.SECONDS).J(5L, TimeUnit.SECONDS).e(6L, TimeUnit.SECONDS).I(true).c();
    }
}
