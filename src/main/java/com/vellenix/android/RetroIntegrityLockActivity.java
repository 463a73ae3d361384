package com.vellenix.android;

import android.app.Activity;
import android.os.Bundle;

/**
 * The lock screen EndpointGuard opens when the retro area's endpoint fails its check: the app's
 * integrity error, and back closes the app.
 */
public final class RetroIntegrityLockActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntegrityCheck.showIntegrityError(this);
    }

    @Override
    public void onBackPressed() {
        finishAffinity();
    }
}
