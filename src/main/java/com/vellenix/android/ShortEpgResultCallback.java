/*
 * The final handler for the POST attempt of a short-EPG fetch: it forwards the body text on
 * success and null otherwise.
 */
package com.vellenix.android;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

final class ShortEpgResultCallback extends Lambda implements Function2 {
    final Function1 callback;

    ShortEpgResultCallback(Function1 callback) {
        super(2);
        this.callback = callback;
    }

    public final void handleResult(String responseText, boolean successful) {
        // On an unsuccessful status any body text is discarded, so the caller cannot tell an error
        // page apart from a network failure.
        this.callback.invoke(successful ? responseText : null);
    }

    @Override
    public Object invoke(Object responseText, Object successful) {
        handleResult((String) responseText, (Boolean) successful);
        return Unit.INSTANCE;
    }
}
