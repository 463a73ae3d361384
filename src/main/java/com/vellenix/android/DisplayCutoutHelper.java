package com.vellenix.android;

import android.annotation.TargetApi;
import android.view.WindowManager;

/** API 28 outline: lets a full-screen window draw into the display cutout. */
@TargetApi(28)
final class DisplayCutoutHelper {
    private DisplayCutoutHelper() {
    }

    static void setDisplayCutoutMode(WindowManager.LayoutParams params, int mode) {
        params.layoutInDisplayCutoutMode = mode;
    }
}
