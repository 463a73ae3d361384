/*
 * No-argument callback that opens the series screen through HomeActivity.openActivityIntent, using
 * the captured activity as both context and caller.
 */
package com.vellenix.android;

import android.content.Intent;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class HomeActivitySeriesOpener extends Lambda implements Function0 {
    final HomeActivity activity;

    HomeActivitySeriesOpener(HomeActivity activity) {
        super(0);
        this.activity = activity;
    }

    @Override
    public Object invoke() {
        openSeries();
        return Unit.INSTANCE;
    }

    public final void openSeries() {
        HomeActivity.openActivityIntent(activity, new Intent(activity, SeriesActivity.class));
    }
}
