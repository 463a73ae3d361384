package com.vellenix.android;

import G1.n_2;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.util.Locale;

import k1.e_2;
import k1.f_2;

import y1.l_2;
import y1.p_2;

import z1.k_2;

public final class EpgTransport {
    public static final EpgTransport INSTANCE = new EpgTransport();
    private static final e_2 clientDelegate = f_2.b(ClientFactory.INSTANCE);

    private EpgTransport() {
    }

    private final void execute(Request request, p_2 callback) {
        getClient().newCall(request).enqueue(new ResponseCallback(callback));
    }

    final void fetchShortEpgPost(HttpUrl url, String username, String password, int streamId, l_2 callback) {
        FormBody formBody = new FormBody.Builder().add("username", username).add("password", password).add("action", "get_short_epg").add("stream_id", String.valueOf(streamId)).build();
        Request request = new Request.Builder().url(url).post(formBody).header("Accept", "application/json, text/plain, */*").header("User-Agent", "StreamBox-Android").build();
        execute(request, new ShortEpgResultCallback(callback));
    }

    private final OkHttpClient getClient() {
        return (OkHttpClient) clientDelegate.getValue();
    }

    private final HttpUrl playerApiUrl(String host) {
        String trimmed = n_2.G0(host).toString();
        if (n_2.u(trimmed)) {
            return null;
        }
        String normalizedLower = trimmed.toLowerCase(Locale.ROOT);
        k_2.d(normalizedLower, "toLowerCase(...)");
        // Hosts without a scheme default to plain http
        String normalized = (n_2.ag(normalizedLower, "http://", false, 2, null) || n_2.ag(normalizedLower, "https://", false, 2, null)) ? trimmed : "http://" + trimmed;
        String base = n_2.I0(normalized, '/');
        return HttpUrl.parse(base + "/player_api.php");
    }

    public final void fetchShortEpg(String host, String username, String password, int streamId, l_2 callback) {
        if (streamId <= 0 || n_2.u(host) || n_2.u(username) || n_2.u(password)) {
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
