package com.vellenix.android;

import k1.u_2;

import z1.l_2;

/**
 * Zero-argument callback that opens one movie category, labelled through sectionLabel.
 */
final class HomeActivityMovieCategoryOpener extends l_2 implements y1.a_2 {
    final HomeActivity activity;
    final String category;

    HomeActivityMovieCategoryOpener(HomeActivity activity, String category) {
        super(0);
        this.activity = activity;
        this.category = category;
    }

    @Override
    public Object invoke() {
        openMovieCategory();
        return u_2.a;
    }

    public final void openMovieCategory() {
        HomeActivity.openCategoryScreen(activity, "movie", category, HomeActivity.sectionLabel(activity, category));
    }
}
