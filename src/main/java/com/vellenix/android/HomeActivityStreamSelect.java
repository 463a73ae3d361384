package com.vellenix.android;

import k1.u_2;

import z1.l_2;

/**
 * Single-argument callback. Its argument must be a StreamItem, which is handed to
 * onChannelSelected.
 */
final class HomeActivityStreamSelect extends l_2 implements y1.l_2 {
    final HomeActivity activity;

    HomeActivityStreamSelect(HomeActivity activity) {
        super(1);
        this.activity = activity;
    }

    @Override
    public Object invoke(Object streamItem) {
        handleStreamSelect((LiveChannel) streamItem);
        return u_2.a;
    }

    public final void handleStreamSelect(LiveChannel item) {
        HomeActivity.onChannelSelected(activity, item);
    }
}
