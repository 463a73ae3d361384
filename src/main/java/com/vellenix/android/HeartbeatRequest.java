package com.vellenix.android;

import G1.n_2;

import K1.ac_2;
import K1.s_2;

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

s_2 body = new s_2.a_2(null, 1, null)
                    .a("mac", mac)
                    .a("device_type", DeviceTypeDetector.getDeviceType(activity))
                    .a("content_type", "live")
                    .a("content_title", n_2.u(activity.nomeCanalAtual) ? "Canal ao vivo" : activity.nomeCanalAtual)
                    .a("content_logo", activity.logoCanalAtual)
                    .a("content_url", activity.streamUrlAtual)
                    .a("position_ms", "0")
                    .a("duration_ms", "0")
                    .a("is_playing", isPlaying)
                    .a("app_screen", "PlayerActivityTv")
                    .a("app_version", appVersion)
                    .b();

ac_2 req = new ac_2.a_2()
                    .k(AppConfigKt.heartbeatUrl())
                    .h(body)
                    .b();
            // Only the response is closed; its content is never read.
            activity.getHttp().a(req).b().close();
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
