/*
 * Re-applies ImmersiveMode and ViewDecorator to each activity on create, start and resume, so the
 * effect returns whenever an activity comes back to the foreground. The other lifecycle events do
 * nothing. TheFullApp registers it through the package-private constructor.
 */
package com.vellenix.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public final class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    LifecycleCallbacks() {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        ImmersiveMode.INSTANCE.applyForActivity(activity);
        ViewDecorator.instance.decorate(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ImmersiveMode.INSTANCE.applyForActivity(activity);
        ViewDecorator.instance.decorate(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        ImmersiveMode.INSTANCE.applyForActivity(activity);
        ViewDecorator.instance.decorate(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }
}
