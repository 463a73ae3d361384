package com.vellenix.android;

import java.util.ArrayList;

import k1.u_2;

import y1.p_2;

import z1.l_2;

/**
 * Two-argument callback: the item and its list position.
 */
final class HomeActivityItemRemover extends l_2 implements p_2 {
    final HomeActivity activity;
    final ArrayList<MovieItem> items;

    HomeActivityItemRemover(HomeActivity activity, ArrayList<MovieItem> items) {
        super(2);
        this.activity = activity;
        this.items = items;
    }

    @Override
    public Object d(Object movieItem, Object position) {
        removeItem((MovieItem) movieItem, ((Number) position).intValue());
        return u_2.a;
    }

    public final void removeItem(MovieItem item, int position) {
        try {
            // Movies are removed by url and series by name. A repository failure is ignored and
            // the list removal still happens.
            if (item.getUrl().length() > 0) {
                HomeActivity.repositoryOf(activity).removeContinueWatching("movie", item.getUrl());
            } else {
                HomeActivity.repositoryOf(activity).removeContinueWatching("series", item.getNome());
            }
        } catch (Exception ignored) {
        }
        // An out-of-range position leaves the list unchanged. No adapter is notified here.
        if (position < 0 || position >= items.size()) {
            return;
        }
        items.remove(position);
    }
}
