package com.vellenix.android;

import android.app.Activity;

/** Run by each main screen once its tab bar is styled: the panel configuration is made ready. */
final class AppBootstrap {
    private AppBootstrap() {
    }

    static void bootstrap(Activity activity) {
        AppConfigKt.initialize(activity);
    }
}
