/*
 * The screen fills its views once, in onCreate, from what is saved in preferences. It does not
 * reload them later in the activity's life. Leaving the screen with Back closes the app's task
 * instead of returning to an earlier screen.
 */
package com.vellenix.android;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * The block screen the panel sends a device to: title, message, logo, background and, when the
 * panel asks for it, a QR code, all from the "block_screen" preferences PanelApi writes.
 */
public final class BlockedActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocked);
        SharedPreferences prefs = getSharedPreferences("block_screen", MODE_PRIVATE);
        ((TextView) findViewById(R.id.block_title)).setText(prefs.getString("title", ""));
        ((TextView) findViewById(R.id.block_message)).setText(prefs.getString("message", ""));
        // The logo is loaded at size 120 through the app's ImageLoader rather than through Glide
        // directly.
        ImageLoader.INSTANCE.loadThumbnail(this, findViewById(R.id.block_logo), prefs.getString("logo_url", ""), 120);
        String background = prefs.getString("background_url", "");
        // A null or blank background URL skips the load, so the ImageView keeps whatever the
        // layout gives it.
        if (background != null && !background.trim().isEmpty()) {
            Glide.with(this).load(background).into((ImageView) findViewById(R.id.block_background));
        }
        // A blank "qrcode_payload" falls back to "qrcode_url", so either key can carry the QR
        // content.
        String payload = prefs.getString("qrcode_payload", "");
        if (payload == null || payload.trim().isEmpty()) {
            payload = prefs.getString("qrcode_url", "");
        }
        // The bitmap is built only when "show_qrcode" is true; otherwise qr stays null.
        Bitmap qr = prefs.getBoolean("show_qrcode", false) ? QrCodeGenerator.createQrBitmap(payload, 360) : null;
        ImageView qrView = findViewById(R.id.block_qrcode);
        qrView.setImageBitmap(qr);
        // A null bitmap hides the QR view completely (GONE), so it takes no space in the layout.
        qrView.setVisibility(qr == null ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // finishAffinity finishes this activity and those below it in the task, so Back leaves the
        // app instead of revealing the screen that was blocked.
        finishAffinity();
    }
}
