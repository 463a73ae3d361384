package com.vellenix.android;

import G1.n_2;

import okhttp3.FormBody;
import okhttp3.Request;

import k1.u_2;

import y1.a_2;

import z1.l_2;

/**
 * Background body of one heartbeat, reporting the current live channel. A live stream has no
 * position, so position and duration are sent as "0". Failures are dropped, and the next tick
 * sends again.
 */
final class HeartbeatRequest extends l_2 implements a_2 {
    public final Object invoke() {
        try {
            String appVersion = "-";
            try {
                appVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
                if (appVersion == null) appVersion = "-";
            } catch (Exception ignored) {}

FormBody body = new FormBody.Builder()
                    .add("mac", mac)
                    .add("device_type", DeviceTypeDetector.getDeviceType(activity))
                    .add("content_type", "live")
                    .add("content_title", n_2.u(activity.nomeCanalAtual) ? "Canal ao vivo" : activity.nomeCanalAtual)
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
            // Only the response is closed; its content is never read.
            activity.getHttp().newCall(req).execute().close();
        } catch (Exception ignored) {}
        return u_2.a;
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
