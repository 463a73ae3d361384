/*
 * Fetches a channel's short EPG from a player_api.php endpoint and passes the raw response text,
 * or null, to a one-argument callback. fetchShortEpg validates its input, builds the endpoint URL
 * with playerApiUrl and sends a GET with the credentials as query parameters.
 * ShortEpgFallbackCallback then either accepts that answer or repeats the same action as a form
 * POST through fetchShortEpgPost, whose outcome ShortEpgResultCallback forwards. Both requests go
 * through execute, which enqueues them on one lazily built OkHttpClient and wraps the two-argument
 * handler in ResponseCallback.
 */
package com.vellenix.android;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.util.Locale;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class EpgTransport {
    public static final EpgTransport INSTANCE = new EpgTransport();
    /**
     * Built by EpgClientFactory on first use and then shared by both the GET and the POST
     * requests.
     */
    private static final Lazy clientDelegate = LazyKt.lazy(EpgClientFactory.INSTANCE);

    private EpgTransport() {
    }

    /**
     * Calls are enqueued, so the handler runs later on an OkHttp worker thread and not on the
     * caller's thread.
     */
    private final void execute(Request request, Function2 callback) {
        getClient().newCall(request).enqueue(new ResponseCallback(callback));
    }

    /**
     * This is the second attempt: the same four fields are sent as a form body, and its outcome is
     * final, with an unsuccessful status turned into null.
     */
    final void fetchShortEpgPost(HttpUrl url, String username, String password, int streamId, Function1 callback) {
        FormBody formBody = new FormBody.Builder().add("username", username).add("password", password).add("action", "get_short_epg").add("stream_id", String.valueOf(streamId)).build();
        Request request = new Request.Builder().url(url).post(formBody).header("Accept", "application/json, text/plain, */*").header("User-Agent", "StreamBox-Android").build();
        execute(request, new ShortEpgResultCallback(callback));
    }

    private final OkHttpClient getClient() {
        return (OkHttpClient) clientDelegate.getValue();
    }

    private final HttpUrl playerApiUrl(String host) {
        String trimmed = StringsKt.trim(host).toString();
        if (StringsKt.isBlank(trimmed)) {
            return null;
        }
        String normalizedLower = trimmed.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(normalizedLower, "toLowerCase(...)");
        // Hosts without a scheme default to plain http
        String normalized = (StringsKt.startsWith(normalizedLower, "http://", false) || StringsKt.startsWith(normalizedLower, "https://", false)) ? trimmed : "http://" + trimmed;
        String base = StringsKt.trimEnd(normalized, '/');
        return HttpUrl.parse(base + "/player_api.php");
    }

    public final void fetchShortEpg(String host, String username, String password, int streamId, Function1 callback) {
        // Invalid input reports null at once, on the caller's thread, before any request is made.
        if (streamId <= 0 || StringsKt.isBlank(host) || StringsKt.isBlank(username) || StringsKt.isBlank(password)) {
            callback.invoke(null);
            return;
        }
        HttpUrl base = playerApiUrl(host);
        if (base == null) {
            callback.invoke(null);
            return;
        }
        HttpUrl primaryUrl = base.newBuilder().addQueryParameter("username", username).addQueryParameter("password", password).addQueryParameter("action", "get_short_epg").addQueryParameter("stream_id", String.valueOf(streamId)).build();
        Request primaryRequest = new Request.Builder().url(primaryUrl).get().header("Accept", "application/json, text/plain, */*").header("User-Agent", "StreamBox-Android").build();
        // Falls back to a POST request when the GET request yields nothing usable
        execute(primaryRequest, new ShortEpgFallbackCallback(callback, base, username, password, streamId));
    }
}
