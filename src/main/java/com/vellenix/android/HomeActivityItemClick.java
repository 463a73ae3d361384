/*
 * Click handler for movie items on the home screen, called as a one-argument Kotlin function.
 * Items with a non-empty url open the player with title, url and logo. Items with an empty url
 * open series details by name, poster and category instead. Both paths go through
 * HomeActivity.openActivityIntent.
 */
package com.vellenix.android;

import android.content.Intent;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class HomeActivityItemClick extends Lambda implements Function1 {
    final HomeActivity activity;

    HomeActivityItemClick(HomeActivity activity) {
        super(1);
        this.activity = activity;
    }

    @Override
    public Object invoke(Object movieItem) {
        onItemClick((MovieItem) movieItem);
        return Unit.INSTANCE;
    }

    public final void onItemClick(MovieItem item) {
        if (item.getUrl().length() > 0) {
            HomeActivity.openActivityIntent(activity, new Intent(activity, PlayerActivity.class)
                    .putExtra("title", item.getNome())
                    .putExtra("url", item.getUrl())
                    .putExtra("logo", item.getLogo()));
            return;
        }
        HomeActivity.openActivityIntent(activity, new Intent(activity, SeriesDetailsActivity.class)
                .putExtra("serie", item.getNome())
                .putExtra("poster", item.getLogo())
                .putExtra("category", item.getCategory()));
    }
}
