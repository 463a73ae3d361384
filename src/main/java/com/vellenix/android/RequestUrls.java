/*
 * Helpers that build player API URLs through XtreamUrlParser.buildPlayerApiUrl and split a query
 * string into a leading part and a key/value map. buildUrl and buildRequestUrl pass a single id
 * parameter, while buildUrlWithParams forwards the caller's map unchanged.
 */
package com.vellenix.android;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class RequestUrls {

    public static final RequestUrls INSTANCE = new RequestUrls();

    private RequestUrls() {
    }

    public String buildUrl(String panelUrl, String username, String password, String action, String streamId) {
        // Fixes the id parameter name to stream_id.
        return buildRequestUrl(panelUrl, username, password, action, "stream_id", streamId);
    }

    public String buildUrlWithParams(String panelUrl, String username, String password, String action, Map<String, String> extraParams) {
        return XtreamUrlParser.buildPlayerApiUrl(panelUrl, username, password, action, extraParams);
    }

    // Bit 8 of the mask drops the action, bit 0x10 replaces the params with an empty map.
    public static String buildUrlWithParamsDefault(RequestUrls requestUrls, String panelUrl, String username, String password, String action, Map<String, String> extraParams, int mask, Object unused) {
        // Only bits 8 and 0x10 are read; with mask 0x18 the action is null and extraParams is
        // ignored.
        return requestUrls.buildUrlWithParams(panelUrl, username, password, (mask & 8) != 0 ? null : action, (mask & 0x10) != 0 ? MapsKt.emptyMap() : extraParams);
    }

    public String buildRequestUrl(String panelUrl, String username, String password, String action, String idParam, String idValue) {
        // A one-entry map, so exactly one extra parameter is added besides what the builder adds
        // itself.
        return XtreamUrlParser.buildPlayerApiUrl(panelUrl, username, password, action, MapsKt.mapOf(TuplesKt.to(idParam, idValue)));
    }

    // The first non-blank part is returned as is, the remaining "key=value" parts become the map.
    public Pair parseQuery(String queryString) {
        // LinkedHashMap keeps keys in input order; a repeated key keeps its last value.
        Map<String, String> params = new LinkedHashMap<>();
        List<String> rawParts = StringsKt.split(queryString, new char[]{'&'}, false, 0);
        List<String> trimmedParts = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(rawParts, 10));
        for (String part : rawParts) {
            trimmedParts.add(StringsKt.trim(part).toString());
        }
        List<String> nonBlankParts = new ArrayList<>();
        for (String part : trimmedParts) {
            if (!StringsKt.isBlank(part)) {
                nonBlankParts.add(part);
            }
        }
        // The first part is skipped even if it contains '=', so "a=1&b=2" yields first part "a=1"
        // and only b in the map.
        for (String pair : (List<String>) CollectionsKt.drop(nonBlankParts, 1)) {
            int index = StringsKt.indexOf(pair, '=', 0, false);
            if (index > 0) {
                String substring = pair.substring(0, index);
                Intrinsics.checkNotNullExpressionValue(substring, "substring(...)");
                String key = StringsKt.trim(substring).toString();
                String substring2 = pair.substring(index + 1);
                Intrinsics.checkNotNullExpressionValue(substring2, "substring(...)");
                String value = StringsKt.trim(substring2).toString();
                params.put(key, value);
            }
        }
        // Empty or all-blank input yields "" with an empty map.
        String str = (String) CollectionsKt.firstOrNull(nonBlankParts);
        if (str == null) {
            str = "";
        }
        return TuplesKt.to(str, params);
    }
}
