package com.vellenix.android;

import android.content.Intent;

import k1.u_2;

import z1.l_2;

/**
 * Zero-argument callback that opens the series screen.
 */
final class HomeActivitySeriesOpener extends l_2 implements y1.a_2 {
    final HomeActivity activity;

    HomeActivitySeriesOpener(HomeActivity activity) {
        super(0);
        this.activity = activity;
    }

    @Override
    public Object invoke() {
        openSeries();
        return u_2.a;
    }

    public final void openSeries() {
        HomeActivity.openActivityIntent(activity, new Intent(activity, SeriesActivity.class));
    }
}
