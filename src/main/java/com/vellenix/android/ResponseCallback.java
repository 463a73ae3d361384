package com.vellenix.android;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;

import k1.u_2;

import w1.c_2;

import y1.p_2;

public final class ResponseCallback implements Callback {
    final p_2 callback;

    ResponseCallback(p_2 callback) {
        this.callback = callback;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        this.callback.d(null, Boolean.FALSE);
    }

    @Override
    public void onResponse(Call call, Response response) {
        p_2 callback = this.callback;
        String bodyText;
        try {
            ResponseBody responseBody = response.body();
            if (responseBody != null) {
                bodyText = responseBody.string();
            } else {
                bodyText = null;
            }
        } catch (Throwable e) {
            bodyText = null;
        }
        try {
            callback.d(bodyText, response.isSuccessful());
            kotlin.Unit unit = u_2.a;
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
