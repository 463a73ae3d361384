/*
 * Application startup registers the activity lifecycle hooks first and then runs five
 * initialization steps. Each step sits in its own try block, so a failure in one, even an Error,
 * is swallowed and does not stop the later steps or the app launch.
 */
package com.vellenix.android;

import android.app.Application;

import com.google.android.gms.cast.framework.CastContext;

import kotlin.Unit;

public final class TheFullApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new LifecycleCallbacks());
        try {
            AppConfigKt.initialize(this);
        } catch (Throwable ignored) {
        }
        try {
            RemoteConfigSync.refreshConfigIfStale(this, false);
        } catch (Throwable ignored) {
        }
        try {
            CastContext.getSharedInstance(this);
        } catch (Throwable ignored) {
        }
        try {
            AppStartup.INSTANCE.init(this);
        } catch (Throwable ignored) {
        }
        try {
            // Two callbacks are handed over: the first shows the block screen with a fixed
            // message, and the second refreshes ContentAccessRules. Each returns Unit.INSTANCE.
            ContinueSyncChecker.instance.setCallbacks(() -> {
                PanelApi.instance.showBlockScreen(this, "Aplicativo temporariamente indisponível.", null);
                return Unit.INSTANCE;
            }, () -> {
                ContentAccessRules.INSTANCE.refresh(this);
                return Unit.INSTANCE;
            });
        } catch (Throwable ignored) {
        }
    }
}
