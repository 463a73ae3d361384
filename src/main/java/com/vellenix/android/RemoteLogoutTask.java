/*
 * Sends one clear_mac_credentials form POST for the given MAC, carrying the device type, the
 * logout reason, the session token and credentials signature captured before logout, and
 * SessionStore's logout event id. The reply body is read and the response closed, but its content
 * is not inspected. The optional callback then runs on the main looper, whether or not the request
 * was sent or succeeded.
 */
package com.vellenix.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import kotlin.Unit;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Pede ao painel que apague as credenciais do MAC e, ao final, executa o callback na thread principal.
 */
final class RemoteLogoutTask extends Lambda<Unit> implements Function0<Unit> {
    final String mac;
    final Context context;
    final String reason;
    final SessionStore.SessionState expectedSession;
    final Function0 callback;

    RemoteLogoutTask(String mac, Context context, String reason, SessionStore.SessionState expectedSession, Function0 callback) {
        super(0);
        this.mac = mac;
        this.context = context;
        this.reason = reason;
        this.expectedSession = expectedSession;
        this.callback = callback;
    }

    private static final void runAction(Function0 action) {
        action.invoke();
    }

    @Override
    public Unit invoke() {
        invokeVoid();
        return Unit.INSTANCE;
    }

    public final void invokeVoid() {
        try {
            // A blank MAC skips the request entirely, but the callback in the finally block still
            // runs.
            if (!StringsKt.isBlank((CharSequence) this.mac)) {
                FormBody form = new FormBody.Builder()
                        .add("api_action", "clear_mac_credentials")
                        .add("mac", this.mac)
                        .add("device_type", DeviceTypeDetector.getDeviceType(this.context))
                        .add("reason", this.reason)
                        .add("expected_session_token", this.expectedSession.getSessionToken())
                        .add("expected_credentials_signature", this.expectedSession.getCredentialsSignature())
                        .add("logout_event_id", SessionStore.INSTANCE.getLogoutEventId())
                        .build();

                Request request = (new Request.Builder())
                        .url(AppConfigKt.RouteUrls.usersUrl())
                        .post(form)
                        .build();
                Response response = PanelApi.accessClient(PanelApi.instance).newCall(request).execute();

                try {
                    ResponseBody body = response.body();
                    if (body != null) {
                        // Reading the body drains the response before it is closed.
                        body.string();
                    }
                } catch (Throwable t) {
                    CloseableKt.closeFinally(response, t);
                    throw t;
                }

                CloseableKt.closeFinally(response, null);
            }
        } catch (Exception e) {
            // Falhas de rede são ignoradas; o callback roda de qualquer forma.
        } finally {
            Function0 action = this.callback;
            if (action != null) {
                try {
                    // Posting to the main looper runs the callback on the UI thread; if creating
                    // the Handler or posting throws, the callback runs on this worker thread
                    // instead.
                    new Handler(Looper.getMainLooper()).post(() -> runAction(action));
                } catch (Exception e) {
                    action.invoke();
                }
            }
        }
    }

}
