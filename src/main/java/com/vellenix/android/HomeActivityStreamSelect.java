package com.vellenix.android;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * Single-argument callback. Its argument must be a StreamItem, which is handed to
 * onChannelSelected.
 */
final class HomeActivityStreamSelect extends Lambda implements Function1 {
    final HomeActivity activity;

    HomeActivityStreamSelect(HomeActivity activity) {
        super(1);
        this.activity = activity;
    }

    @Override
    public Object invoke(Object streamItem) {
        handleStreamSelect((LiveChannel) streamItem);
        return Unit.INSTANCE;
    }

    public final void handleStreamSelect(LiveChannel item) {
        HomeActivity.onChannelSelected(activity, item);
    }
}
