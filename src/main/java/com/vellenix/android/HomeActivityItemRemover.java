/*
 * Two-argument callback that drops an entry from a continue-watching list. It first asks the
 * repository to remove it, keyed by url for movies or by name when the url is empty. It then
 * removes the entry from the shared list by position. Repository errors are ignored, so the list
 * entry is still removed. An out-of-range position leaves the list untouched.
 */
package com.vellenix.android;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

final class HomeActivityItemRemover extends Lambda implements Function2 {
    final HomeActivity activity;
    final ArrayList<MovieItem> items;

    HomeActivityItemRemover(HomeActivity activity, ArrayList<MovieItem> items) {
        super(2);
        this.activity = activity;
        this.items = items;
    }

    @Override
    public Object invoke(Object movieItem, Object position) {
        removeItem((MovieItem) movieItem, ((Number) position).intValue());
        return Unit.INSTANCE;
    }

    public final void removeItem(MovieItem item, int position) {
        try {
            if (item.getUrl().length() > 0) {
                HomeActivity.repositoryOf(activity).removeContinueWatching("movie", item.getUrl());
            } else {
                HomeActivity.repositoryOf(activity).removeContinueWatching("series", item.getNome());
            }
        } catch (Exception ignored) {
        }
        if (position < 0 || position >= items.size()) {
            return;
        }
        items.remove(position);
    }
}
