package com.vellenix.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/** Device activation against the reseller panel. */
public final class LoginActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView title = new TextView(this);
        title.setText("Ativar dispositivo");
        setContentView(title);
    }
}
