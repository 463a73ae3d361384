package com.vellenix.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The panel session of this device: the session token and credentials signature the panel gave
 * at activation. Logout sends them back so the panel clears only this session.
 */
public final class SessionStore {
    public static final SessionStore INSTANCE = new SessionStore();
    private static final String PREFS = "panel_session";

    private SessionStore() {
    }

    /** Logouts always go through the session: the panel is told each time. */
    public boolean isEnabled() {
        return true;
    }

    public SessionState getSession(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return new SessionState(prefs.getString("session_token", ""), prefs.getString("credentials_signature", ""));
    }

    public void saveSession(Context context, String sessionToken, String credentialsSignature) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("session_token", sessionToken == null ? "" : sessionToken)
                .putString("credentials_signature", credentialsSignature == null ? "" : credentialsSignature)
                .apply();
    }

    public void clearSession(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    }

    /** A new id for each logout, so the panel can tell repeated requests apart. */
    public String getLogoutEventId() {
        return UUID.randomUUID().toString();
    }

    public static final class SessionState {
        private final String sessionToken;
        private final String credentialsSignature;

        SessionState(String sessionToken, String credentialsSignature) {
            this.sessionToken = sessionToken == null ? "" : sessionToken;
            this.credentialsSignature = credentialsSignature == null ? "" : credentialsSignature;
        }

        public String getSessionToken() {
            return sessionToken;
        }

        public String getCredentialsSignature() {
            return credentialsSignature;
        }
    }
}
