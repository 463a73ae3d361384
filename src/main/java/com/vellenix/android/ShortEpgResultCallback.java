package com.vellenix.android;

import k1.u_2;

import y1.p_2;

import z1.l_2;

final class ShortEpgResultCallback extends l_2 implements p_2 {
    final y1.l_2 callback;

    ShortEpgResultCallback(y1.l_2 callback) {
        super(2);
        this.callback = callback;
    }

    public final void handleResult(String responseText, boolean successful) {
        this.callback.invoke(successful ? responseText : null);
    }

    @Override
    public Object d(Object responseText, Object successful) {
        handleResult((String) responseText, (Boolean) successful);
        return u_2.a;
    }
}
