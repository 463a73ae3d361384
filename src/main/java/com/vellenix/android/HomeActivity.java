package com.vellenix.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/** The home screen. */
public final class HomeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView title = new TextView(this);
        title.setText("Início");
        setContentView(title);
    }
}
