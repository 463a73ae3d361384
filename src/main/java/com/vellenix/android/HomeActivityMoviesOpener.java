/*
 * No-argument callback that opens the movies screen through HomeActivity.openActivityIntent, using
 * the captured activity as both context and caller.
 */
package com.vellenix.android;

import android.content.Intent;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class HomeActivityMoviesOpener extends Lambda implements Function0 {
    final HomeActivity activity;

    HomeActivityMoviesOpener(HomeActivity activity) {
        super(0);
        this.activity = activity;
    }

    @Override
    public Object invoke() {
        openMovies();
        return Unit.INSTANCE;
    }

    public final void openMovies() {
        HomeActivity.openActivityIntent(activity, new Intent(activity, MoviesActivity.class));
    }
}
