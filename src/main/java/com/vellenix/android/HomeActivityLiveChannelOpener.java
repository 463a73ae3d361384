/*
 * Adapts the home live row's callback. invoke casts its argument and passes it through openChannel
 * to HomeActivity.onChannelSelected, returning Unit.
 */
package com.vellenix.android;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * Single-argument callback. Its argument must be a LiveChannel, which is handed to
 * onChannelSelected.
 */
final class HomeActivityLiveChannelOpener extends Lambda implements Function1 {
    final HomeActivity activity;

    HomeActivityLiveChannelOpener(HomeActivity activity) {
        super(1);
        this.activity = activity;
    }

    @Override
    public Object invoke(Object liveChannel) {
        // An argument that is not a LiveChannel throws ClassCastException here.
        openChannel((LiveChannel) liveChannel);
        return Unit.INSTANCE;
    }

    public final void openChannel(LiveChannel item) {
        HomeActivity.onChannelSelected(activity, item);
    }
}
