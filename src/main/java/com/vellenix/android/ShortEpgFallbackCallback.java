package com.vellenix.android;

import G1.n_2;

import okhttp3.HttpUrl;

import k1.u_2;

import y1.p_2;

import z1.l_2;

final class ShortEpgFallbackCallback extends l_2 implements p_2 {
    final y1.l_2 callback;
    final HttpUrl base;
    final String username;
    final String password;
    final int streamId;

    ShortEpgFallbackCallback(y1.l_2 callback, HttpUrl base, String username, String password, int streamId) {
        super(2);
        this.callback = callback;
        this.base = base;
        this.username = username;
        this.password = password;
        this.streamId = streamId;
    }

    public final void handleResult(String responseText, boolean successful) {
        if (successful && responseText != null && !n_2.u(responseText)) {
            callback.invoke(responseText);
        } else {
            EpgTransport.INSTANCE.fetchShortEpgPost(base, username, password, streamId, callback);
        }
    }

    @Override
    public Object d(Object responseText, Object successful) {
        handleResult((String) responseText, (Boolean) successful);
        return u_2.a;
    }
}
