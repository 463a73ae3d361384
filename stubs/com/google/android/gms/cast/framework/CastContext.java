/*
 * Stand-in for Google Cast (play-services-cast-framework is not served): the app-wide Cast
 * context, one per process. The TV is a stand-in device: it is connected while the app's
 * "cast_device" setting (preferences "app_config") names one, and it keeps what it is sent.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;

public class CastContext {
    private static CastContext shared;
    private final SessionManager sessionManager;

    private CastContext(Context context) {
        sessionManager = new SessionManager(context.getApplicationContext());
    }

    public static synchronized CastContext getSharedInstance(Context context) {
        if (shared == null) {
            shared = new CastContext(context);
        }
        return shared;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
