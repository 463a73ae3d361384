package com.vellenix.android;

import K1.aa_2;

import java.util.concurrent.TimeUnit;

import y1.a_2;

import z1.l_2;

final class ClientFactory extends l_2 implements a_2 {
    public static final ClientFactory INSTANCE = new ClientFactory();

    ClientFactory() {
        super(0);
    }

    @Override
    public final aa_2 invoke() {
        aa_2.a_2 builder = new aa_2.a_2().I(true);
        TimeUnit unit = TimeUnit.SECONDS;
        return builder.f(8L, unit).H(12L, unit).J(10L, unit).j(true).k(true).c();
    }
}
