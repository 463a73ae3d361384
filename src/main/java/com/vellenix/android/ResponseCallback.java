package com.vellenix.android;

import K1.ae_2;
import K1.af_2;
import K1.e_2;
import K1.f_2;

import java.io.IOException;

import k1.u_2;

import w1.c_2;

import y1.p_2;

public final class ResponseCallback implements f_2 {
    final p_2 callback;

    ResponseCallback(p_2 callback) {
        this.callback = callback;
    }

    @Override
    public void onFailure(e_2 call, IOException e) {
        this.callback.d(null, Boolean.FALSE);
    }

    @Override
    public void onResponse(e_2 call, ae_2 response) {
        p_2 callback = this.callback;
        String bodyText;
        try {
            af_2 responseBody = response.b();
            if (responseBody != null) {
                bodyText = responseBody.aj();
            } else {
                bodyText = null;
            }
        } catch (Throwable e) {
            bodyText = null;
        }
        try {
            callback.d(bodyText, response.M());
            u_2 unit = u_2.a;
        } catch (Throwable e) {
            try {
                throw e;
            } finally {
                c_2.a(response, e);
            }
        }
        c_2.a(response, null);
    }
}
