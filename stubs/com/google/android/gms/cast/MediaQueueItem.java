/* Stand-in for Google Cast: an item of the cast queue. */
package com.google.android.gms.cast;

/**
 * Wraps one MediaInfo; this stub's Builder ignores the autoplay and preload-time arguments, which
 * Google Cast stores on the item.
 */
public class MediaQueueItem {
    private final MediaInfo media;

    private MediaQueueItem(MediaInfo media) {
        this.media = media;
    }

    public MediaInfo getMedia() {
        return media;
    }

    public static class Builder {
        private final MediaQueueItem item;

        public Builder(MediaInfo media) {
            item = new MediaQueueItem(media);
        }

        public Builder setAutoplay(boolean autoplay) {
            return this;
        }

        public Builder setPreloadTime(double preloadTime) {
            return this;
        }

        public MediaQueueItem build() {
            return item;
        }
    }
}
