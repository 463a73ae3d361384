/*
 * Checks the configured backend address before an activity goes on. getEndpoint trims the
 * resolver's base URL and throws a SecurityException unless the resolver accepts the result.
 * checkIntegrity turns any failure of that check into a jump to the lock screen and a false
 * result.
 */
package com.vellenix.android;

import android.app.Activity;
import android.content.Intent;

import kotlin.text.StringsKt;

public final class EndpointGuard {

    public static final EndpointGuard INSTANCE = new EndpointGuard();

    private EndpointGuard() {
    }

    public final String getEndpoint() {
        MediaUrlResolver localResolver = MediaUrlResolver.instance;
        // Surrounding whitespace is trimmed first, then every trailing '/', so " base// " is
        // checked and returned as "base".
        String normalizedEndpoint = StringsKt.trimEnd(StringsKt.trim(localResolver.getBaseUrl()).toString(), '/');
        if (!localResolver.isBaseUrl(normalizedEndpoint)) {
            throw new SecurityException("retro_endpoint_invalid");
        }
        return normalizedEndpoint;
    }

    // Opens the lock screen and closes the task when the endpoint check fails.
    public final boolean checkIntegrity(Activity activity) {
        boolean passed;
        try {
            // Any Throwable from the check counts as a failure, not only the SecurityException.
            getEndpoint();
            passed = true;
        } catch (Throwable th) {
            try {
                Intent intent = new Intent(activity, RetroIntegrityLockActivity.class);
                intent.addFlags(268468224);
                activity.startActivity(intent);
                activity.finishAffinity();
            } catch (Throwable launchError) {
                // If the lock screen cannot be started, only this activity is finished, and the
                // method still returns false.
                activity.finish();
            }
            passed = false;
        }
        return passed;
    }
}
