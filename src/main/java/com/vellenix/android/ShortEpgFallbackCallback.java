/*
 * Handles the GET attempt of a short-EPG fetch. A successful, non-blank body goes straight to the
 * caller's callback. Anything else repeats the request once as a POST, using the stored URL,
 * credentials and stream id.
 */
package com.vellenix.android;

import okhttp3.HttpUrl;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

final class ShortEpgFallbackCallback extends Lambda implements Function2 {
    final Function1 callback;
    final HttpUrl base;
    final String username;
    final String password;
    final int streamId;

    ShortEpgFallbackCallback(Function1 callback, HttpUrl base, String username, String password, int streamId) {
        super(2);
        this.callback = callback;
        this.base = base;
        this.username = username;
        this.password = password;
        this.streamId = streamId;
    }

    public final void handleResult(String responseText, boolean successful) {
        if (successful && responseText != null && !StringsKt.isBlank(responseText)) {
            callback.invoke(responseText);
        } else {
            // The retry receives the original callback, so its body or null ends the fetch without
            // any further fallback.
            EpgTransport.INSTANCE.fetchShortEpgPost(base, username, password, streamId, callback);
        }
    }

    @Override
    public Object invoke(Object responseText, Object successful) {
        handleResult((String) responseText, (Boolean) successful);
        return Unit.INSTANCE;
    }
}
