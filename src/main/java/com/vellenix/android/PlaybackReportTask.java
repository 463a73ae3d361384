package com.vellenix.android;

import okhttp3.FormBody;
import okhttp3.Request;

import k1.u_2;

import y1.a_2;

import z1.l_2;

final class PlaybackReportTask extends l_2 implements a_2 {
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
        return u_2.a;
    }

    /**
     * Posts the report to the heartbeat URL and closes the response right away. All failures are
     * ignored.
     */
    public final void send() {
        try {
            Request request = new Request.Builder()
                    .url(AppConfigKt.heartbeatUrl())
                    .post(this.body)
                    .build();
            SeriesPlayerActivity.getHttpClient(this.activity).newCall(request).execute().close();
        } catch (Exception ignored) {
        }
    }
}
