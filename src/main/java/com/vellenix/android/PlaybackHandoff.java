package com.vellenix.android;

import androidx.media3.exoplayer.ExoPlayer;

/**
 * Holds a live player handed between the live screen's preview and the live player, so the
 * channel keeps playing without reconnecting. One player at a time.
 */
final class PlaybackHandoff {
    static final PlaybackHandoff INSTANCE = new PlaybackHandoff();

    private Handoff stored;

    private PlaybackHandoff() {
    }

    synchronized void store(Handoff handoff) {
        stored = handoff;
    }

    /** The stored player when it plays [url] (its stream or its active address); it is taken out. */
    synchronized Handoff take(String url) {
        Handoff handoff = stored;
        if (handoff == null || !(url.equals(handoff.getStreamUrl()) || url.equals(handoff.getActiveUrl()))) {
            return null;
        }
        stored = null;
        return handoff;
    }

    /** Forgets a stored handoff of this player, which is about to be released. */
    synchronized void detach(ExoPlayer player) {
        if (stored != null && stored.getPlayer() == player) {
            stored = null;
        }
    }

    static final class Handoff {
        private final ExoPlayer player;
        private final String streamUrl;
        private final String activeUrl;
        private final String channelName;
        private final String channelLogo;
        private final int streamId;

        Handoff(ExoPlayer player, String streamUrl, String activeUrl, String channelName, String channelLogo, int streamId) {
            this.player = player;
            this.streamUrl = streamUrl;
            this.activeUrl = activeUrl;
            this.channelName = channelName;
            this.channelLogo = channelLogo;
            this.streamId = streamId;
        }

        ExoPlayer getPlayer() {
            return player;
        }

        String getStreamUrl() {
            return streamUrl;
        }

        String getActiveUrl() {
            return activeUrl;
        }

        String getChannelName() {
            return channelName;
        }

        String getChannelLogo() {
            return channelLogo;
        }

        Integer getStreamId() {
            return streamId;
        }
    }
}
