/*
 * Kotlin one-argument function that writes a server generation and namespace onto an Intent as
 * extras; invoke casts its argument to Intent and returns Unit, so Kotlin callers can treat it as
 * a lambda.
 */
package com.vellenix.android;

import android.content.Intent;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class ServerExtrasAction extends Lambda implements Function1 {
    final long generation;

    final String namespace;

    public final void putServerExtras(Intent intent) {
        intent.putExtra("server_generation", generation);
        intent.putExtra("server_namespace", namespace);
    }

    @Override
    public Object invoke(Object arg) {
        putServerExtras((Intent) arg);
        return Unit.INSTANCE;
    }

    ServerExtrasAction(long generation, String namespace) {
        // Arity 1 tells the Kotlin Lambda base that this function takes exactly one argument.
        super(1);
        this.generation = generation;
        this.namespace = namespace;
    }
}
