/*
 * One-argument callback for live channel taps. It casts the argument to LiveChannel and opens the
 * TV player through HomeActivity.openActivityIntent, with url, name, logo and stream id as extras.
 * Any other argument type throws ClassCastException.
 */
package com.vellenix.android;

import android.content.Intent;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class HomeActivityPlayerOpener extends Lambda implements Function1 {
    final HomeActivity activity;

    HomeActivityPlayerOpener(HomeActivity activity) {
        super(1);
        this.activity = activity;
    }

    @Override
    public Object invoke(Object liveChannel) {
        openPlayer((LiveChannel) liveChannel);
        return Unit.INSTANCE;
    }

    public final void openPlayer(LiveChannel channel) {
        HomeActivity.openActivityIntent(activity, new Intent(activity, PlayerActivityTv.class)
                .putExtra("url", channel.getUrl())
                .putExtra("nome", channel.getNome())
                .putExtra("logo", channel.getLogo())
                .putExtra("stream_id", channel.getStreamId()));
    }
}
