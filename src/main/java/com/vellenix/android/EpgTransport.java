package com.vellenix.android;

import G1.n_2;

import K1.aa_2;
import K1.ac_2;
import K1.s_2;
import K1.v_2;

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

    private final void execute(ac_2 request, p_2 callback) {
        getClient().a(request).g(new ResponseCallback(callback));
    }

    final void fetchShortEpgPost(v_2 url, String username, String password, int streamId, l_2 callback) {
        s_2 formBody = new s_2.a_2(null, 1, null).a("username", username).a("password", password).a("action", "get_short_epg").a("stream_id", String.valueOf(streamId)).b();
        ac_2 request = new ac_2.a_2().j(url).h(formBody).e("Accept", "application/json, text/plain, */*").e("User-Agent", "StreamBox-Android").b();
        execute(request, new ShortEpgResultCallback(callback));
    }

    private final aa_2 getClient() {
        return (aa_2) clientDelegate.getValue();
    }

    private final v_2 playerApiUrl(String host) {
        String trimmed = n_2.G0(host).toString();
        if (n_2.u(trimmed)) {
            return null;
        }
        String normalizedLower = trimmed.toLowerCase(Locale.ROOT);
        k_2.d(normalizedLower, "toLowerCase(...)");
        // Hosts without a scheme default to plain http
        String normalized = (n_2.ag(normalizedLower, "http://", false, 2, null) || n_2.ag(normalizedLower, "https://", false, 2, null)) ? trimmed : "http://" + trimmed;
        String base = n_2.I0(normalized, '/');
        return v_2.k.f(base + "/player_api.php");
    }

    public final void fetchShortEpg(String host, String username, String password, int streamId, l_2 callback) {
        if (streamId <= 0 || n_2.u(host) || n_2.u(username) || n_2.u(password)) {
            callback.invoke(null);
            return;
        }
        v_2 base = playerApiUrl(host);
        if (base == null) {
            callback.invoke(null);
            return;
        }
        v_2 primaryUrl = base.j().b("username", username).b("password", password).b("action", "get_short_epg").b("stream_id", String.valueOf(streamId)).c();
        ac_2 primaryRequest = new ac_2.a_2().j(primaryUrl).d().e("Accept", "application/json, text/plain, */*").e("User-Agent", "StreamBox-Android").b();
        // Falls back to a POST request when the GET request yields nothing usable
        execute(primaryRequest, new ShortEpgFallbackCallback(callback, base, username, password, streamId));
    }
}
