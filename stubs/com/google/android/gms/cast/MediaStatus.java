/* Stand-in for Google Cast: the queue's repeat modes. */
package com.google.android.gms.cast;

public class MediaStatus {
    public static final int REPEAT_MODE_REPEAT_OFF = 0;
}
