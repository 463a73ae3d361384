/*
 * Sends pairing requests for this device to the users endpoint and turns the JSON reply into a
 * PairingResult. createPairing and getPairingStatus both go through requestPairing, differing only
 * in the api_action value and whether a pairing code is sent. The OkHttpClient is shared by all
 * calls and built on the first request. A blank MAC, a network exception or an unparsable body
 * each yield null instead of an exception, so callers must check for null.
 */
package com.vellenix.android;

import android.content.Context;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class PairingClient {

    /**
     * Value holding the reply fields; keys missing from the JSON arrive as empty strings, 0 or
     * false because requestPairing reads them with the org.json opt getters.
     */
    public static final class PairingResult {

        private final String status;

        private final String code;

        private final int expiresIn;

        private final boolean claimed;

        private final String message;

        public PairingResult(String status, String code, int expiresIn, boolean claimed, String message) {
            this.status = status;
            this.code = code;
            this.expiresIn = expiresIn;
            this.claimed = claimed;
            this.message = message;
        }

        public final String getStatus() { return status; }

        public final String getCode() { return code; }

        public final boolean getClaimed() { return claimed; }

        public final String getMessage() { return message; }

        public String toString() {
            return "Pairing(status=" + this.status + ", code=" + this.code + ", expiresIn=" + this.expiresIn + ", claimed=" + this.claimed + ", message=" + this.message + ")";
        }

        public int hashCode() {
            // Combines all five fields with the usual 31 multiplier, consistent with equals.
            return (((((((this.status.hashCode() * 31) + this.code.hashCode()) * 31) + Integer.hashCode(this.expiresIn)) * 31) + Boolean.hashCode(this.claimed)) * 31) + this.message.hashCode();
        }

        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof PairingResult)) return false;
            PairingResult pairingResult = (PairingResult) obj;
            if (!Intrinsics.areEqual(this.status, pairingResult.status) || !Intrinsics.areEqual(this.code, pairingResult.code) || this.expiresIn != pairingResult.expiresIn || this.claimed != pairingResult.claimed) return false;
            return Intrinsics.areEqual(this.message, pairingResult.message);
        }
    }

    public static final PairingClient INSTANCE = new PairingClient();

    /**
     * The client is created on first use by PairingClientFactory.
     */
    private static final Lazy httpClient = LazyKt.lazy(PairingClientFactory.INSTANCE);

    private PairingClient() {
    }

    public final PairingResult createPairing(Context context, String deviceMac) {
        // Passes an empty code so requestPairing leaves the code form field out.
        return requestPairing(context, deviceMac, "pairing_create", "");
    }

    public final PairingResult getPairingStatus(Context context, String deviceMac, String pairingCode) {
        return requestPairing(context, deviceMac, "pairing_status", pairingCode);
    }

    private final OkHttpClient getClient() {
        return (OkHttpClient) httpClient.getValue();
    }

    /**
     * execute() blocks until the reply arrives, so callers should not run this on the UI thread.
     */
    private final PairingResult requestPairing(Context context, String deviceMac, String apiAction, String pairingCode) {
        // The normalized MAC, not the raw argument, is what gets sent; one that normalizes to
        // blank stops here before any network call.
        String normalizedMac = DeviceIdentifier.normalizeMacAddress(deviceMac);
        if (StringsKt.isBlank(normalizedMac)) {
            return null;
        }
        try {
            FormBody.Builder formBodyBuilder = new FormBody.Builder()
                .add("api_action", apiAction)
                .add("mac", normalizedMac)
                .add("device_type", DeviceTypeDetector.getDeviceType(context));
            // Only getPairingStatus supplies a code; a code made only of whitespace is also left
            // out.
            if (!StringsKt.isBlank(pairingCode)) {
                formBodyBuilder.add("code", pairingCode);
            }
            FormBody formBody = formBodyBuilder.build();
            // The no-cache, no-store header asks caches not to serve or keep a stored pairing
            // reply.
            Request request = new Request.Builder()
                .url(AppConfigKt.RouteUrls.usersUrl())
                .post(formBody)
                .header("Cache-Control", "no-cache, no-store")
                .build();
            Response response = getClient().newCall(request).execute();
            PairingResult result;
            try {
                ResponseBody responseBody = response.body();
                // The body is read whatever the HTTP status, so any reply that parses as a JSON
                // object produces a result.
                String responseText = responseBody != null ? responseBody.string() : null;
                String normalizedResponse = StringsKt.trim(responseText == null ? "" : responseText).toString();
                Object data;
                // A parse failure is wrapped as a Kotlin Result failure and then mapped to null
                // instead of propagating.
                try {
                    data = new JSONObject(normalizedResponse);
                } catch (Throwable error) {
                    data = ResultKt.createFailure(error);
                }
                JSONObject json = (JSONObject) (data instanceof Result.Failure ? null : data);
                // Example: {"status":"ok","code":"1234"} gives status "ok", code "1234", expiresIn
                // 0, claimed false and message "".
                result = json == null ? null : new PairingResult(json.optString("status"), json.optString("code"), json.optInt("expires_in"), json.optBoolean("claimed"), json.optString("message"));
            } catch (Throwable th) {
                // closeFinally closes the response, adding any close error to the original
                // throwable as suppressed, before it is rethrown.
                CloseableKt.closeFinally(response, th);
                throw th;
            }
            CloseableKt.closeFinally(response, null);
            return result;
        } catch (Exception ignored) {
            return null;
        }
    }
}
