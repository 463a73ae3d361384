package com.vellenix.android;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;

/**
 * Connecting to a TV: the route button to pick a Cast device and, once a session is connected,
 * the item given in the extras (cast_title, cast_subtitle, cast_url, cast_poster, cast_live) is
 * cast and the screen closes. Without an item it only offers the picker.
 */
public final class CastConnectActivity extends Activity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable waitForSession = new Runnable() {
        @Override
        public void run() {
            if (CastContext.getSharedInstance(CastConnectActivity.this).getSessionManager().getCurrentCastSession() == null) {
                handler.postDelayed(this, 1000);
                return;
            }
            String url = getIntent().getStringExtra("cast_url");
            if (url != null && !url.trim().isEmpty()) {
                CastHelper.instance.castToTv(CastConnectActivity.this, getIntent().getStringExtra("cast_title"),
                        getIntent().getStringExtra("cast_subtitle"), url, getIntent().getStringExtra("cast_poster"),
                        getIntent().getBooleanExtra("cast_live", false));
            }
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cast_connect);
        String title = getIntent().getStringExtra("cast_title");
        ((TextView) findViewById(R.id.cast_connect_title)).setText(title == null || title.isEmpty()
                ? "Escolha uma TV para conectar" : "Escolha uma TV para assistir " + title);
        MediaRouteButton button = findViewById(R.id.cast_connect_button);
        CastButtonFactory.setUpMediaRouteButton(this, button);
        button.setVisibility(MediaRouteButton.VISIBLE);
        handler.post(waitForSession);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(waitForSession);
    }
}
