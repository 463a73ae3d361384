/*
 * No-argument callback that opens the home screen's category screen for series. It passes the
 * captured category and the label HomeActivity.sectionLabel gives for it.
 */
package com.vellenix.android;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class HomeActivitySeriesCategoryOpener extends Lambda implements Function0 {
    final HomeActivity activity;
    final String category;

    HomeActivitySeriesCategoryOpener(HomeActivity activity, String category) {
        super(0);
        this.activity = activity;
        this.category = category;
    }

    @Override
    public Object invoke() {
        openSeriesCategory();
        return Unit.INSTANCE;
    }

    public final void openSeriesCategory() {
        HomeActivity.openCategoryScreen(activity, "series", category, HomeActivity.sectionLabel(activity, category));
    }
}
