package com.vellenix.android;

import android.content.Intent;

import k1.u_2;

import z1.l_2;

/**
 * Zero-argument callback that opens the movies screen.
 */
final class HomeActivityMoviesOpener extends l_2 implements y1.a_2 {
    final HomeActivity activity;

    HomeActivityMoviesOpener(HomeActivity activity) {
        super(0);
        this.activity = activity;
    }

    @Override
    public Object invoke() {
        openMovies();
        return u_2.a;
    }

    public final void openMovies() {
        HomeActivity.openActivityIntent(activity, new Intent(activity, MoviesActivity.class));
    }
}
