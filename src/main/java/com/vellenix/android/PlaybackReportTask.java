package com.vellenix.android;

import K1.ac_2;
import K1.s_2;

import k1.u_2;

import y1.a_2;

import z1.l_2;

final class PlaybackReportTask extends l_2 implements a_2 {
    final s_2 body;
    final SeriesPlayerActivity activity;

    PlaybackReportTask(s_2 body, SeriesPlayerActivity activity) {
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
            ac_2 request = new ac_2.a_2()
                    .k(PanelUrls.heartbeatUrl())
                    .h(this.body)
                    .b();
            SeriesPlayerActivity.getHttpClient(this.activity).a(request).b().close();
        } catch (Exception ignored) {
        }
    }
}
