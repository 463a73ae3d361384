package com.vellenix.android;

import android.content.Intent;

import k1.u_2;

import z1.l_2;

/**
 * Function object that puts the server generation and namespace extras onto the Intent it
 * receives.
 */
final class ServerExtrasAction extends l_2 implements y1.l_2 {
    final long generation;

    final String namespace;

    public final void putServerExtras(Intent intent) {
        intent.putExtra("server_generation", generation);
        intent.putExtra("server_namespace", namespace);
    }

    @Override
    public Object invoke(Object arg) {
        putServerExtras((Intent) arg);
        return u_2.a;
    }

    ServerExtrasAction(long generation, String namespace) {
        super(1);
        this.generation = generation;
        this.namespace = namespace;
    }
}
