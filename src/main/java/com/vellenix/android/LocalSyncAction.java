package com.vellenix.android;

import android.content.Intent;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The extras of a catalogue refresh from the settings screen: the server generation and
 * namespace (as ServerExtrasAction puts them) and the server in use.
 */
final class LocalSyncAction implements Function1<Intent, Unit> {
    private final long generation;
    private final String namespace;
    private final ServerRepository.Server server;

    LocalSyncAction(long generation, String namespace, ServerRepository.Server server) {
        this.generation = generation;
        this.namespace = namespace;
        this.server = server;
    }

    @Override
    public Unit invoke(Intent intent) {
        intent.putExtra("server_generation", generation);
        intent.putExtra("server_namespace", namespace);
        if (server != null) {
            intent.putExtra("server_id", server.getId());
        }
        return Unit.INSTANCE;
    }
}
