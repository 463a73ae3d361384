/*
 * Turns a loosely typed server address into a Connection holding a base URL, username and
 * password; the address may be a full playlist, API or stream URL with credentials embedded. From
 * that Connection it builds get.php, player_api.php and stream URLs. parseConnection does the core
 * work: it sanitizes the text, adds http when no scheme is present, parses with HttpUrl, cuts the
 * path before the first known endpoint or stream-type segment, and fills blank credentials from
 * the URL. The other public methods all start by running their input through parseConnection.
 */
package com.vellenix.android;

import okhttp3.HttpUrl;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class XtreamUrlParser {
    public static final XtreamUrlParser instance = new XtreamUrlParser();
    /**
     * Lower-case file names that mark where the base path ends.
     */
    private static final Set<String> phpEndpoints;
    /**
     * Lower-case path segments that introduce a stream URL; they are also the only types
     * buildStreamUrl accepts.
     */
    private static final Set<String> streamTypes;

    public static final class Connection {
        private final String baseUrl;
        private final boolean explicitScheme;
        private final String password;
        private final String username;

        public Connection(String baseUrl, String username, String password, boolean explicitScheme) {
            this.baseUrl = baseUrl;
            this.username = username;
            this.password = password;
            this.explicitScheme = explicitScheme;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Connection)) {
                return false;
            }
            Connection connection = (Connection) obj;
            return Intrinsics.areEqual(this.baseUrl, connection.baseUrl) && Intrinsics.areEqual(this.username, connection.username) && Intrinsics.areEqual(this.password, connection.password) && this.explicitScheme == connection.explicitScheme;
        }

        public final String getBaseUrl() {
            return this.baseUrl;
        }

        public final String getPassword() {
            return this.password;
        }

        public final String getUsername() {
            return this.username;
        }

        @Override
        public int hashCode() {
            // Uses the same four fields as equals, combined with multiplier 31, so equal
            // connections hash alike.
            return Boolean.hashCode(this.explicitScheme) + ((this.password.hashCode() + ((this.username.hashCode() + (this.baseUrl.hashCode() * 31)) * 31)) * 31);
        }

        /**
         * True only when none of the base URL, username or password is empty or whitespace.
         */
        public final boolean isComplete() {
            return !StringsKt.isBlank(this.baseUrl) && !StringsKt.isBlank(this.username) && !StringsKt.isBlank(this.password);
        }

        @Override
        public String toString() {
            return "Connection(baseUrl=" + this.baseUrl + ", username=" + this.username + ", password=" + this.password + ", explicitScheme=" + this.explicitScheme + ")";
        }
    }

    static {
        phpEndpoints = SetsKt.setOf(new String[]{"player_api.php", "get.php", "xmltv.php", "panel_api.php", "enigma2.php"});
        streamTypes = SetsKt.setOf(new String[]{"live", "movie", "series"});
    }

    private XtreamUrlParser() {
    }

    private final HttpUrl.Builder buildBaseUrl(String dns) {
        // The value goes through normalizeHost again, so callers may pass either a base URL or raw
        // input. A result that HttpUrl rejects, such as a blank base, ends in
        // IllegalArgumentException.
        String normalizeHost = normalizeHost(dns);
        HttpUrl url = HttpUrl.parse(normalizeHost);
        if (url != null) {
            return url.newBuilder().query(null).fragment(null);
        }
        throw new IllegalArgumentException("DNS Xtream inválida: " + dns);
    }

    private final String ensureScheme(String value) {
        if (StringsKt.isBlank(value)) {
            return "";
        }
        if (StringsKt.startsWith(value, "//", false)) {
            return "http:".concat(value);
        }
        return hasHttpScheme(value) ? value : "http://" + value;
    }

    /**
     * Returns the first key, in argument order, whose query value is non-blank after trimming; a
     * missing key counts as blank, and if all are blank the result is an empty string.
     */
    private final String firstNonBlank(HttpUrl url, String... keys) {
        for (String key : keys) {
            String value = url.queryParameter(key);
            if (value == null) {
                value = "";
            }
            String trimmed = StringsKt.trim(value).toString();
            if (!StringsKt.isBlank(trimmed)) {
                return trimmed;
            }
        }
        return "";
    }

    public static final List<String> getCandidateUrls(String dns) {
        String alternate = null;
        String baseUrl = parseConnectionDefaults$default(dns, (String) null, (String) null, 6, (Object) null).getBaseUrl();
        if (StringsKt.isBlank(baseUrl)) {
            return CollectionsKt.emptyList();
        }
        Set linkedHashSet = new LinkedHashSet();
        linkedHashSet.add(baseUrl);
        HttpUrl url = HttpUrl.parse(baseUrl);
        if (url != null && (Intrinsics.areEqual(url.scheme(), "http") || Intrinsics.areEqual(url.scheme(), "https"))) {
            // also offer the same server under the other scheme
            String otherScheme = Intrinsics.areEqual(url.scheme(), "http") ? "https" : "http";
            Object result;
            try {
                // Any exception from rebuilding becomes a Result failure, which the next line maps
                // to null, so no alternate is added.
                result = StringsKt.trimEnd(url.newBuilder().scheme(otherScheme).build().toString(), '/');
            } catch (Throwable error) {
                result = ResultKt.createFailure(error);
            }
            String candidate = (String) (result instanceof Result.Failure ? null : result);
            if (candidate != null) {
                if (!StringsKt.isBlank(candidate)) {
                    alternate = candidate;
                }
                if (alternate != null) {
                    linkedHashSet.add(alternate);
                }
            }
        }
        return CollectionsKt.toList(linkedHashSet);
    }

    private final boolean hasHttpScheme(String value) {
        if (StringsKt.startsWith(value, "http://", true) || StringsKt.startsWith(value, "https://", true)) {
            return true;
        }
        return false;
    }

    /**
     * An explicit username and password win. When blank, the query keys passed to firstNonBlank
     * are tried, then url.username() or url.password(), then the segments after the stream type. If the address
     * does not parse, the sanitized input becomes the base and the arguments are kept as given.
     */
    public static final Connection parseConnection(String dns, String username, String password) {
        XtreamUrlParser xtreamUrlParser = instance;
        String sanitizeInput = xtreamUrlParser.sanitizeInput(dns);
        boolean hasHttpScheme = xtreamUrlParser.hasHttpScheme(sanitizeInput);
        String ensureScheme = xtreamUrlParser.ensureScheme(sanitizeInput);
        HttpUrl url = HttpUrl.parse(ensureScheme);
        String empty = "";
        // A blank dns ends here with an empty base, since ensureScheme returns blank and
        // HttpUrl.parse rejects it; isComplete is then false.
        if (url == null) {
            return new Connection(StringsKt.trimEnd(sanitizeInput, '/'), StringsKt.trim(username == null ? "" : username).toString(), StringsKt.trim(password != null ? password : empty).toString(), hasHttpScheme);
        }
        ArrayList<String> segments = new ArrayList<>();
        // Blank segments, such as the empty one from a trailing slash, are dropped before any
        // index is computed, so all indices refer to this filtered list.
        for (Object segment : url.pathSegments()) {
            if (!StringsKt.isBlank((String) segment)) {
                segments.add((String) segment);
            }
        }
        ArrayList<String> lowerSegments = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(segments, 10));
        for (String segment : segments) {
            // Matching uses this lower-case copy, while the original casing is kept for the base
            // path and the path credentials.
            lowerSegments.add(segment.toLowerCase(Locale.US));
        }
        int endpointIndex = -1;
        // Only the first match of each kind counts.
        for (int index = 0; index < lowerSegments.size(); index++) {
            if (phpEndpoints.contains(lowerSegments.get(index))) {
                endpointIndex = index;
                break;
            }
        }
        int typeIndex = -1;
        for (int index = 0; index < lowerSegments.size(); index++) {
            if (streamTypes.contains(lowerSegments.get(index))) {
                typeIndex = index;
                break;
            }
        }
        // the base path ends before the first known endpoint or stream type segment
        List<Integer> foundIndices = new ArrayList<>();
        for (Object index : CollectionsKt.listOf(new Integer[]{endpointIndex, typeIndex})) {
            if (((Number) index).intValue() >= 0) {
                foundIndices.add((Integer) index);
            }
        }
        Integer firstIndex = (Integer) CollectionsKt.minOrNull(foundIndices);
        // When neither kind of segment is found, the whole path is kept as the base.
        List basePath = CollectionsKt.take(segments, firstIndex != null ? firstIndex.intValue() : segments.size());
        XtreamUrlParser xtreamUrlParser2 = instance;
        // Keys are tried in order, so username wins over user, which wins over login.
        String queryUsername = xtreamUrlParser2.firstNonBlank(url, "username", "user", "login");
        String queryPassword = xtreamUrlParser2.firstNonBlank(url, "password", "pass", "senha");
        // stream URLs carry the credentials right after the stream type
        String pathUsername = typeIndex >= 0 && segments.size() > typeIndex + 1 ? segments.get(typeIndex + 1) : "";
        String pathPassword = typeIndex >= 0 && segments.size() > typeIndex + 2 ? segments.get(typeIndex + 2) : "";
        String resolvedUsername = StringsKt.trim(username == null ? "" : username).toString();
        if (StringsKt.isBlank(resolvedUsername)) {
            if (StringsKt.isBlank(queryUsername)) {
                // HttpUrl.username() and password() return the decoded userinfo written before the
                // @ in the address.
                queryUsername = url.username();
                if (StringsKt.isBlank(queryUsername)) {
                    queryUsername = pathUsername;
                }
            }
            resolvedUsername = queryUsername;
        }
        String resolvedPassword = StringsKt.trim(password == null ? "" : password).toString();
        if (StringsKt.isBlank(resolvedPassword)) {
            if (StringsKt.isBlank(queryPassword)) {
                queryPassword = url.password();
                if (StringsKt.isBlank(queryPassword)) {
                    queryPassword = pathPassword;
                }
            }
            resolvedPassword = queryPassword;
        }
        HttpUrl.Builder builder = url.newBuilder().username(empty).password(empty).query(null).fragment(null).encodedPath("/");
        for (Object segment : basePath) {
            builder.addPathSegment((String) segment);
        }
        String baseUrl = StringsKt.trimEnd(builder.build().toString(), '/');
        return new Connection(baseUrl, resolvedUsername, resolvedPassword, hasHttpScheme);
    }

    public static Connection parseConnectionDefaults$default(String dns, String username, String password, int mask, Object marker) {
        // Bit 2 of mask forces username to null and bit 4 forces password to null. The value 6,
        // passed by normalizeHost and getCandidateUrls, clears both, and the marker is not read.
        if ((mask & 2) != 0) {
            username = null;
        }
        if ((mask & 4) != 0) {
            password = null;
        }
        return parseConnection(dns, username, password);
    }

    /**
     * Pasted values may carry quotes, "&amp;" or backslashes. Sanitizing first lets the parse see
     * a single form.
     */
    private final String sanitizeInput(String value) {
        // In order, the steps trim whitespace, strip the quote characters ", ' and ` from both
        // ends, replace &amp; with & ignoring case, turn backslashes into slashes, and trim again.
        // Example: 'host\panel' becomes host/panel.
        return StringsKt.trim(StringsKt.replace(StringsKt.replace(StringsKt.trim(StringsKt.trim(value == null ? "" : value).toString(), '\"', '\'', '`'), "&amp;", "&", true), '\\', '/', false)).toString();
    }

    public static final String buildM3uUrl(String dns, String username, String password, String type, String output) {
        Connection connection = parseConnection(dns, username, password);
        // addQueryParameter percent-encodes the credentials, so special characters in a password
        // reach the server intact.
        HttpUrl.Builder builder = instance.buildBaseUrl(connection.getBaseUrl()).addPathSegment("get.php").addQueryParameter("username", connection.getUsername()).addQueryParameter("password", connection.getPassword());
        String trimmedType = StringsKt.trim(type).toString();
        // A blank type falls back to m3u_plus, and output is added only when it is non-blank.
        HttpUrl.Builder typed = builder.addQueryParameter("type", StringsKt.isBlank(trimmedType) ? "m3u_plus" : trimmedType);
        if (output != null && !StringsKt.isBlank(output)) {
            typed.addQueryParameter("output", StringsKt.trim(output).toString());
        }
        return typed.build().toString();
    }

    public static final String buildPlayerApiUrl(String dns, String username, String password, String action, Map<String, String> params) {
        Connection connection = parseConnection(dns, username, password);
        HttpUrl.Builder builder = instance.buildBaseUrl(connection.getBaseUrl()).addPathSegment("player_api.php").addQueryParameter("username", connection.getUsername()).addQueryParameter("password", connection.getPassword());
        if (action != null && !StringsKt.isBlank(action)) {
            builder.addQueryParameter("action", StringsKt.trim(action).toString());
        }
        // Entries with a blank key or a null or blank value are skipped. Kept entries are trimmed
        // and appended after username, password and action, in the map's iteration order.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (!StringsKt.isBlank(key) && value != null && !StringsKt.isBlank(value)) {
                builder.addQueryParameter(StringsKt.trim(key).toString(), StringsKt.trim(value).toString());
            }
        }
        return builder.build().toString();
    }

    public static final String buildStreamUrl(String dns, String username, String password, String type, String streamId, String extension) {
        Connection connection = parseConnection(dns, username, password);
        String lowerCase = StringsKt.trim(type).toString().toLowerCase(Locale.US);
        // Types outside live, movie and series fall back to live: " Movie " becomes movie, while
        // vod becomes live.
        if (!streamTypes.contains(lowerCase)) {
            lowerCase = null;
        }
        String streamType = lowerCase == null ? "live" : lowerCase;
        String trimmedId = StringsKt.trim(streamId).toString();
        // Everything from the first ? is cut off, then everything from the first #; with neither
        // character present the whole id stays.
        String withoutQuery = StringsKt.substringBefore(trimmedId, '?', trimmedId);
        String cleanId = StringsKt.substringBefore(withoutQuery, '#', withoutQuery);
        String rawExtension = StringsKt.trimStart(StringsKt.trim(extension == null ? "" : extension).toString(), '.');
        // The extension loses leading dots and every non-alphanumeric character, e.g. " .ts?x"
        // becomes tsx. An empty result leaves the id with no dot.
        String cleanExtension = new Regex("[^A-Za-z0-9]").replace(rawExtension, "");
        String fileName = !StringsKt.isBlank(cleanExtension) ? cleanId + "." + cleanExtension : cleanId;
        return instance.buildBaseUrl(connection.getBaseUrl()).addPathSegment(streamType).addPathSegment(connection.getUsername()).addPathSegment(connection.getPassword()).addPathSegment(fileName).build().toString();
    }

    public static final String normalizeHost(String dns) {
        // This is the base URL from parseConnection with no explicit credentials; both of its
        // branches strip trailing slashes, so it never ends in one.
        return parseConnectionDefaults$default(dns, (String) null, (String) null, 6, (Object) null).getBaseUrl();
    }

    public static final boolean isSameServer(String first, String second) {
        String trimmed = StringsKt.trimEnd(normalizeHost(first), '/');
        Locale locale = Locale.US;
        String lowerCase = trimmed.toLowerCase(locale);
        String otherLowerCase = StringsKt.trimEnd(normalizeHost(second), '/').toLowerCase(locale);
        return !StringsKt.isBlank(lowerCase) && Intrinsics.areEqual(lowerCase, otherLowerCase);
    }
}
