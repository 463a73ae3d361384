/*
 * Sends one playback heartbeat as a form POST. The player activity runs it as a no-argument
 * function on a new thread, passing the cleaned MAC, the activity and a "1"/"0" playing flag.
 * invoke reads the app version and the activity's current channel name, logo and stream URL at
 * send time. It posts them to AppConfigKt.heartbeatUrl() through the activity's shared OkHttp
 * client. Every exception is swallowed, so a failed heartbeat is simply lost.
 */
package com.vellenix.android;

import okhttp3.FormBody;
import okhttp3.Request;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

final class HeartbeatRequest extends Lambda implements Function0 {
    public final Object invoke() {
        try {
            String appVersion = "-";
            try {
                // If the lookup throws or versionName is null, app_version stays "-" instead of
                // being sent as null.
                appVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
                if (appVersion == null) appVersion = "-";
            } catch (Exception ignored) {}

FormBody body = new FormBody.Builder()
                    .add("mac", mac)
                    .add("device_type", DeviceTypeDetector.getDeviceType(activity))
                    .add("content_type", "live")
                    .add("content_title", StringsKt.isBlank(activity.nomeCanalAtual) ? "Canal ao vivo" : activity.nomeCanalAtual)
                    .add("content_logo", activity.logoCanalAtual)
                    .add("content_url", activity.streamUrlAtual)
                    .add("position_ms", "0")
                    .add("duration_ms", "0")
                    .add("is_playing", isPlaying)
                    .add("app_screen", "PlayerActivityTv")
                    .add("app_version", appVersion)
                    .build();

Request req = new Request.Builder()
                    .url(AppConfigKt.heartbeatUrl())
                    .post(body)
                    .build();
            // execute() blocks this worker thread, and the response is closed unread so its
            // connection is released.
            activity.getHttp().newCall(req).execute().close();
        } catch (Exception ignored) {}
        return Unit.INSTANCE;
    }
    final String mac;
    final PlayerActivityTv activity;
    final String isPlaying;

    HeartbeatRequest(String mac, PlayerActivityTv activity, String isPlaying) {
        super(0);
        this.mac = mac;
        this.activity = activity;
        this.isPlaying = isPlaying;
    }
}
