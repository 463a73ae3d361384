/*
 * Adapts an OkHttp callback to a two-argument function that takes the body text and a success
 * flag. A transport failure reports null and false. A response reports its body text, or null if
 * the body is absent or unreadable, together with isSuccessful(). The response is closed
 * afterwards whether the handler returns or throws.
 */
package com.vellenix.android;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;

import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function2;

public final class ResponseCallback implements Callback {
    final Function2 callback;

    ResponseCallback(Function2 callback) {
        this.callback = callback;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        this.callback.invoke(null, Boolean.FALSE);
    }

    @Override
    public void onResponse(Call call, Response response) {
        Function2 callback = this.callback;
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
            callback.invoke(bodyText, response.isSuccessful());
        } catch (Throwable e) {
            try {
                // An exception from the handler is rethrown after the response has been closed
                // with that exception passed as the cause.
                throw e;
            } finally {
                CloseableKt.closeFinally(response, e);
            }
        }
        CloseableKt.closeFinally(response, null);
    }
}
