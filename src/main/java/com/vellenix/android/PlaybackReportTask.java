/*
 * Sends one playback report: a zero-argument Kotlin function that SeriesPlayerActivity runs on its
 * own thread, posting the prebuilt form to the heartbeat URL.
 */
package com.vellenix.android;

import okhttp3.FormBody;
import okhttp3.Request;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class PlaybackReportTask extends Lambda implements Function0 {
    final FormBody body;
    final SeriesPlayerActivity activity;

    PlaybackReportTask(FormBody body, SeriesPlayerActivity activity) {
        super(0);
        this.body = body;
        this.activity = activity;
    }

    @Override
    public Object invoke() {
        send();
        return Unit.INSTANCE;
    }

    public final void send() {
        try {
            Request request = new Request.Builder()
                    .url(AppConfigKt.heartbeatUrl())
                    .post(this.body)
                    .build();
            // Blocking call through the activity's shared client; the response is closed unread
            // and any failure is dropped.
            SeriesPlayerActivity.getHttpClient(this.activity).newCall(request).execute().close();
        } catch (Exception ignored) {
        }
    }
}
