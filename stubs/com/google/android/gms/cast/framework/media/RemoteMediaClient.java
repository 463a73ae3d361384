/* Stand-in for Google Cast: the stand-in TV's player; it keeps the queue it was last sent. */
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaQueueItem;

import org.json.JSONObject;

public class RemoteMediaClient {
    private MediaQueueItem[] queue = new MediaQueueItem[0];
    private int startIndex;

    public synchronized void queueLoad(MediaQueueItem[] items, int startIndex, int repeatMode, JSONObject customData) {
        this.queue = items.clone();
        this.startIndex = startIndex;
    }

    /** What the TV is playing: the item the last queueLoad started with, or null. */
    public synchronized MediaQueueItem getCurrentItem() {
        return startIndex < queue.length ? queue[startIndex] : null;
    }
}
