/* Stand-in for Google Cast: the session of the stand-in TV, present while the "cast_device"
 * setting names a device. */
package com.google.android.gms.cast.framework;

import android.content.Context;

public class SessionManager {
    private final Context context;
    private CastSession session;

    SessionManager(Context context) {
        this.context = context;
    }

    public CastSession getCurrentCastSession() {
        String device = context.getSharedPreferences("app_config", Context.MODE_PRIVATE).getString("cast_device", "");
        if (device == null || device.trim().isEmpty()) {
            session = null;
        } else if (session == null || !session.getDeviceName().equals(device.trim())) {
            session = new CastSession(device.trim());
        }
        return session;
    }
}
