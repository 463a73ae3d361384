/*
 * Stand-in for Google Cast (play-services-cast-framework is not served): the app-wide Cast
 * context, one per process.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;

public class CastContext {
    private static CastContext shared;

    public static synchronized CastContext getSharedInstance(Context context) {
        if (shared == null) {
            shared = new CastContext();
        }
        return shared;
    }
}
