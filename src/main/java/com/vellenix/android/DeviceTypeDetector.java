/*
 * Classifies the device as a television or not by running checks in a fixed order and stopping at
 * the first positive one. The checks are the UI mode type, the leanback software feature, the
 * television hardware feature, and finally name markers in the build model, product and device
 * strings. An exception in any system query counts as false, and the next check runs.
 * getDeviceType and getDeviceLabel each rerun the full detection on every call.
 */
package com.vellenix.android;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

// Detecta si el dispositivo es una TV (modo UI, caracteristicas del sistema o modelo) o un movil.
public final class DeviceTypeDetector {
    public static final DeviceTypeDetector instance = new DeviceTypeDetector();

    private DeviceTypeDetector() {
    }

    public static final boolean isTelevision(Context context) {
        Context appContext = context.getApplicationContext();
        Object value;
        try {
            // Mode type 4 is the television UI mode; a missing service, or one that is not a
            // UiModeManager, counts as false.
            Object uiModeService = appContext.getSystemService("uimode");
            UiModeManager uiModeManager = uiModeService instanceof UiModeManager ? (UiModeManager) uiModeService : null;
            value = Boolean.valueOf(uiModeManager != null && uiModeManager.getCurrentModeType() == 4);
        } catch (Throwable th) {
            // Wraps the exception as a Kotlin Result failure, which is replaced by FALSE below.
            value = ResultKt.createFailure(th);
        }
        if (value instanceof Result.Failure) {
            value = Boolean.FALSE;
        }
        if (((Boolean) value).booleanValue()) {
            return true;
        }
        // Both feature checks query the same PackageManager, leanback first, then the television
        // hardware feature.
        PackageManager packageManager = appContext.getPackageManager();
        Object leanbackValue;
        try {
            leanbackValue = Boolean.valueOf(packageManager.hasSystemFeature("android.software.leanback"));
        } catch (Throwable th2) {
            leanbackValue = ResultKt.createFailure(th2);
        }
        if (leanbackValue instanceof Result.Failure) {
            leanbackValue = Boolean.FALSE;
        }
        if (((Boolean) leanbackValue).booleanValue()) {
            return true;
        }
        Object televisionValue;
        try {
            televisionValue = Boolean.valueOf(packageManager.hasSystemFeature("android.hardware.type.television"));
        } catch (Throwable th3) {
            televisionValue = ResultKt.createFailure(th3);
        }
        if (televisionValue instanceof Result.Failure) {
            televisionValue = Boolean.FALSE;
        }
        if (((Boolean) televisionValue).booleanValue()) {
            return true;
        }
        String model = Build.MODEL;
        if (model == null) {
            model = "";
        }
        // Locale.ROOT keeps lower-casing independent of the user's language, matching the
        // lower-case markers.
        Locale locale = Locale.ROOT;
        String model2 = model.toLowerCase(locale);
        Intrinsics.checkNotNullExpressionValue(model2, "toLowerCase(...)");
        String product = Build.PRODUCT;
        if (product == null) {
            product = "";
        }
        String product2 = product.toLowerCase(locale);
        Intrinsics.checkNotNullExpressionValue(product2, "toLowerCase(...)");
        String device = Build.DEVICE;
        if (device == null) {
            device = "";
        }
        String device2 = device.toLowerCase(locale);
        Intrinsics.checkNotNullExpressionValue(device2, "toLowerCase(...)");
        // Matching is a plain substring search, so "MiBOX3" lowered to "mibox3" matches "mibox",
        // and any name containing "aft" also matches.
        List<String> markers = CollectionsKt.listOf(new String[] { "android tv", "google tv", "tv box", "smart tv", "bravia", "aft", "mibox", "mi box", "mxq" });
        // The list is never empty, so the loop always runs; each marker is tested against model,
        // product and device before the next marker is tried.
        if (!(markers instanceof Collection) || !markers.isEmpty()) {
            for (String marker : markers) {
                if (StringsKt.contains(model2, marker, false)) {
                    return true;
                }
                if (StringsKt.contains(product2, marker, false)) {
                    return true;
                }
                if (StringsKt.contains(device2, marker, false)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    public static final String getDeviceType(Context context) {
        if (isTelevision(context)) {
            return "tv";
        }
        return "mobile";
    }

    public static final String getDeviceLabel(Context context) {
        if (isTelevision(context)) {
            return "Android TV";
        }
        return "Celular";
    }
}
