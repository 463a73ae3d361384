/*
 * Stand-in for Google Cast (play-services-cast-framework is not served): the app-wide Cast
 * context, one per application (each Robolectric test has a new one). The TV is a stand-in
 * device: it is connected while the app's "cast_device" setting (preferences "app_config") names
 * one, and it keeps what it is sent.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;

public class CastContext {
    private static CastContext shared;
    private final Context app;
    private final SessionManager sessionManager;

    private CastContext(Context app) {
        this.app = app;
        sessionManager = new SessionManager(app);
    }

    public static synchronized CastContext getSharedInstance(Context context) {
        if (shared == null || shared.app != context.getApplicationContext()) {
            shared = new CastContext(context.getApplicationContext());
        }
        return shared;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
