/* Stand-in for Google Cast: the full-screen controller of what the stand-in TV plays; it shows
 * the title and subtitle of the current item. */
package com.google.android.gms.cast.framework.media.widget;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;

/**
 * Shows a centred text with the current item's title, subtitle and device name, or "Nada
 * transmitindo" when there is no session or item; Google Cast's activity shows full playback
 * controls instead.
 */
public class ExpandedControllerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        CastSession session = CastContext.getSharedInstance(this).getSessionManager().getCurrentCastSession();
        MediaQueueItem item = session == null ? null : session.getRemoteMediaClient().getCurrentItem();
        if (item == null) {
            text.setText("Nada transmitindo");
        } else {
            MediaMetadata metadata = item.getMedia().getMetadata();
            text.setText(metadata.getString(MediaMetadata.KEY_TITLE) + "\n" + metadata.getString(MediaMetadata.KEY_SUBTITLE)
                    + "\n" + session.getDeviceName());
        }
        setContentView(text);
    }
}
