package com.vellenix.android;

import G1.n_2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import k1.q_2;

import l1.MapsKt;
import l1.m_2;

/**
 * Stateless singleton whose URL methods pass their arguments straight to XtreamUrlParser.
 */
public final class RequestUrls {

    public static final RequestUrls INSTANCE = new RequestUrls();

    private RequestUrls() {
    }

    public String buildUrl(String panelUrl, String username, String password, String action, String streamId) {
        return buildRequestUrl(panelUrl, username, password, action, "stream_id", streamId);
    }

    public String buildUrlWithParams(String panelUrl, String username, String password, String action, Map<String, String> extraParams) {
        return XtreamUrlParser.buildPlayerApiUrl(panelUrl, username, password, action, extraParams);
    }

    // Bit 8 of the mask drops the action, bit 0x10 replaces the params with an empty map.
    public static String buildUrlWithParamsDefault(RequestUrls requestUrls, String panelUrl, String username, String password, String action, Map<String, String> extraParams, int mask, Object unused) {
        // Each flag is tested on its own, so a mask of 0x18 applies both. Other bits are ignored,
        // and the last parameter is never read.
        return requestUrls.buildUrlWithParams(panelUrl, username, password, (mask & 8) != 0 ? null : action, (mask & 0x10) != 0 ? MapsKt.d() : extraParams);
    }

    public String buildRequestUrl(String panelUrl, String username, String password, String action, String idParam, String idValue) {
        return XtreamUrlParser.buildPlayerApiUrl(panelUrl, username, password, action, l1.ad_2.b(k1.q_2.a(idParam, idValue)));
    }

    // The first non-blank part is returned as is, the remaining "key=value" parts become the map.
    public kotlin.Pair parseQuery(String queryString) {
        // LinkedHashMap keeps the keys in the order they first appear in the query.
        Map<String, String> params = new LinkedHashMap<>();
        List<String> rawParts = n_2.m0(queryString, new char[]{'&'}, false, 0, 6, (Object) null);
        List<String> trimmedParts = new ArrayList<>(m_2.v(rawParts, 10));
        for (String part : rawParts) {
            trimmedParts.add(n_2.G0(part).toString());
        }
        List<String> nonBlankParts = new ArrayList<>();
        for (String part : trimmedParts) {
            if (!n_2.u(part)) {
                nonBlankParts.add(part);
            }
        }
        for (String pair : (List<String>) m_2.aj(nonBlankParts, 1)) {
            int index = n_2.K(pair, '=', 0, false, 6, (Object) null);
            // Only a positive split position is used, so a part whose key would be empty is
            // dropped instead of stored under an empty key.
            if (index > 0) {
                String substring = pair.substring(0, index);
                z1.k_2.d(substring, "substring(...)");
                String key = n_2.G0(substring).toString();
                // Everything after the split position goes to the value, including any further '='
                // characters, so "a=b=c" gives key "a" and value "b=c".
                String substring2 = pair.substring(index + 1);
                z1.k_2.d(substring2, "substring(...)");
                String value = n_2.G0(substring2).toString();
                // A repeated key replaces the earlier value but keeps its first position in the
                // map.
                params.put(key, value);
            }
        }
        String str = (String) m_2.H(nonBlankParts);
        // With no parts left, the first component is the empty string rather than null.
        if (str == null) {
            str = "";
        }
        return q_2.a(str, params);
    }
}
