package com.vellenix.android;

import G1.j_2;
import G1.n_2;

import okhttp3.HttpUrl;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import k1.l_2;

import l1.aj_2;
import l1.m_2;

import z1.k_2;

/**
 * Splits pasted panel or stream addresses into a base URL and credentials, and builds request URLs
 * from those parts.
 */
public final class XtreamUrlParser {
    public static final XtreamUrlParser instance = new XtreamUrlParser();
    /**
     * Both sets are matched against lowercased path segments to find where the server's base path
     * stops.
     */
    private static final Set<String> phpEndpoints;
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
            return k_2.a(this.baseUrl, connection.baseUrl) && k_2.a(this.username, connection.username) && k_2.a(this.password, connection.password) && this.explicitScheme == connection.explicitScheme;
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
            return Boolean.hashCode(this.explicitScheme) + ((this.password.hashCode() + ((this.username.hashCode() + (this.baseUrl.hashCode() * 31)) * 31)) * 31);
        }

        public final boolean isComplete() {
            return !n_2.u(this.baseUrl) && !n_2.u(this.username) && !n_2.u(this.password);
        }

        @Override
        public String toString() {
            return "Connection(baseUrl=" + this.baseUrl + ", username=" + this.username + ", password=" + this.password + ", explicitScheme=" + this.explicitScheme + ")";
        }
    }

    static {
        phpEndpoints = aj_2.e(new String[]{"player_api.php", "get.php", "xmltv.php", "panel_api.php", "enigma2.php"});
        streamTypes = aj_2.e(new String[]{"live", "movie", "series"});
    }

    private XtreamUrlParser() {
    }

    /**
     * Throws IllegalArgumentException when the normalized address does not parse. The build
     * methods pass this exception to their callers.
     */
    private final HttpUrl.Builder buildBaseUrl(String dns) {
        String normalizeHost = normalizeHost(dns);
        HttpUrl url = HttpUrl.parse(normalizeHost);
        if (url != null) {
            return url.newBuilder().query(null).fragment(null);
        }
        throw new IllegalArgumentException("DNS Xtream inválida: " + dns);
    }

    private final String ensureScheme(String value) {
        if (n_2.u(value)) {
            return "";
        }
        if (n_2.ag(value, "//", false, 2, (Object) null)) {
            return "http:".concat(value);
        }
        return hasHttpScheme(value) ? value : "http://" + value;
    }

    /**
     * Tries the keys in the given order and returns the first non-blank value, or "" when none has
     * one.
     */
    private final String firstNonBlank(HttpUrl url, String... keys) {
        for (String key : keys) {
            String value = url.queryParameter(key);
            if (value == null) {
                value = "";
            }
            String trimmed = n_2.G0(value).toString();
            if (!n_2.u(trimmed)) {
                return trimmed;
            }
        }
        return "";
    }

    /**
     * Returns an empty list when no base URL can be derived. The parsed base always comes first.
     * For http or https, a copy under the other scheme follows, and the set drops it if it equals
     * the base.
     */
    public static final List<String> getCandidateUrls(String dns) {
        String alternate = null;
        String baseUrl = parseConnectionDefaults$default(dns, (String) null, (String) null, 6, (Object) null).getBaseUrl();
        if (n_2.u(baseUrl)) {
            return m_2.k();
        }
        Set linkedHashSet = new LinkedHashSet();
        linkedHashSet.add(baseUrl);
        HttpUrl url = HttpUrl.parse(baseUrl);
        if (url != null && (k_2.a(url.scheme(), "http") || k_2.a(url.scheme(), "https"))) {
            // also offer the same server under the other scheme
            String otherScheme = k_2.a(url.scheme(), "http") ? "https" : "http";
            Object result;
            try {
                l_2.a_2 companion = l_2.b;
                result = l_2.a(n_2.I0(url.newBuilder().scheme(otherScheme).build().toString(), '/'));
            } catch (Throwable error) {
                l_2.a_2 companion = l_2.b;
                result = l_2.a(k1.m_2.a(error));
            }
            String candidate = (String) (l_2.c(result) ? null : result);
            if (candidate != null) {
                if (!n_2.u(candidate)) {
                    alternate = candidate;
                }
                if (alternate != null) {
                    linkedHashSet.add(alternate);
                }
            }
        }
        return m_2.f0(linkedHashSet);
    }

    private final boolean hasHttpScheme(String value) {
        if (n_2.ae(value, "http://", true) || n_2.ae(value, "https://", true)) {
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
        if (url == null) {
            return new Connection(n_2.I0(sanitizeInput, '/'), n_2.G0(username == null ? "" : username).toString(), n_2.G0(password != null ? password : empty).toString(), hasHttpScheme);
        }
        // Example: /panel/live/u/p/123.ts gives segments [panel, live, u, p, 123.ts]. typeIndex is
        // 1, the base path is [panel], and the path credentials are u and p.
        ArrayList<String> segments = new ArrayList<>();
        for (Object segment : url.pathSegments()) {
            if (!n_2.u((String) segment)) {
                segments.add((String) segment);
            }
        }
        ArrayList<String> lowerSegments = new ArrayList<>(m_2.v(segments, 10));
        for (String segment : segments) {
            // Locale.US keeps the case mapping independent of the device language, for example the
            // Turkish dotted and dotless i.
            lowerSegments.add(segment.toLowerCase(Locale.US));
        }
        int endpointIndex = -1;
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
        // -1 means not found and is filtered out. With neither index found, the whole path is
        // kept.
        for (Object index : m_2.n(new Integer[]{endpointIndex, typeIndex})) {
            if (((Number) index).intValue() >= 0) {
                foundIndices.add((Integer) index);
            }
        }
        Integer firstIndex = (Integer) m_2.T(foundIndices);
        List basePath = m_2.c0(segments, firstIndex != null ? firstIndex.intValue() : segments.size());
        XtreamUrlParser xtreamUrlParser2 = instance;
        String queryUsername = xtreamUrlParser2.firstNonBlank(url, "username", "user", "login");
        String queryPassword = xtreamUrlParser2.firstNonBlank(url, "password", "pass", "senha");
        // stream URLs carry the credentials right after the stream type
        String pathUsername = typeIndex >= 0 && segments.size() > typeIndex + 1 ? segments.get(typeIndex + 1) : "";
        String pathPassword = typeIndex >= 0 && segments.size() > typeIndex + 2 ? segments.get(typeIndex + 2) : "";
        String resolvedUsername = n_2.G0(username == null ? "" : username).toString();
        if (n_2.u(resolvedUsername)) {
            if (n_2.u(queryUsername)) {
                queryUsername = url.username();
                if (n_2.u(queryUsername)) {
                    queryUsername = pathUsername;
                }
            }
            resolvedUsername = queryUsername;
        }
        String resolvedPassword = n_2.G0(password == null ? "" : password).toString();
        if (n_2.u(resolvedPassword)) {
            if (n_2.u(queryPassword)) {
                queryPassword = url.password();
                if (n_2.u(queryPassword)) {
                    queryPassword = pathPassword;
                }
            }
            resolvedPassword = queryPassword;
        }
        // Only the basePath segments are appended, so segments from the first endpoint or stream
        // type onward are left out of baseUrl.
        HttpUrl.Builder builder = url.newBuilder().username(empty).password(empty).query(null).fragment(null).encodedPath("/");
        for (Object segment : basePath) {
            builder.addPathSegment((String) segment);
        }
        String baseUrl = n_2.I0(builder.build().toString(), '/');
        return new Connection(baseUrl, resolvedUsername, resolvedPassword, hasHttpScheme);
    }

    /**
     * Bits 2 and 4 of mask null the username and password. Mask 6, used by the callers here,
     * parses the address alone.
     */
    public static Connection parseConnectionDefaults$default(String dns, String username, String password, int mask, Object marker) {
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
        return n_2.G0(n_2.aa(n_2.z(n_2.H0(n_2.G0(value == null ? "" : value).toString(), '\"', '\'', '`'), "&amp;", "&", true), '\\', '/', false, 4, (Object) null)).toString();
    }

    /**
     * A blank type becomes m3u_plus. output is appended only when it is non-null and not blank.
     */
    public static final String buildM3uUrl(String dns, String username, String password, String type, String output) {
        Connection connection = parseConnection(dns, username, password);
        HttpUrl.Builder builder = instance.buildBaseUrl(connection.getBaseUrl()).addPathSegment("get.php").addQueryParameter("username", connection.getUsername()).addQueryParameter("password", connection.getPassword());
        String trimmedType = n_2.G0(type).toString();
        HttpUrl.Builder typed = builder.addQueryParameter("type", n_2.u(trimmedType) ? "m3u_plus" : trimmedType);
        if (output != null && !n_2.u(output)) {
            typed.addQueryParameter("output", n_2.G0(output).toString());
        }
        return typed.build().toString();
    }

    public static final String buildPlayerApiUrl(String dns, String username, String password, String action, Map<String, String> params) {
        Connection connection = parseConnection(dns, username, password);
        HttpUrl.Builder builder = instance.buildBaseUrl(connection.getBaseUrl()).addPathSegment("player_api.php").addQueryParameter("username", connection.getUsername()).addQueryParameter("password", connection.getPassword());
        if (action != null && !n_2.u(action)) {
            builder.addQueryParameter("action", n_2.G0(action).toString());
        }
        // params must not be null. Entries with a blank key, or with a null or blank value, are
        // skipped.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (!n_2.u(key) && value != null && !n_2.u(value)) {
                builder.addQueryParameter(n_2.G0(key).toString(), n_2.G0(value).toString());
            }
        }
        return builder.build().toString();
    }

    public static final String buildStreamUrl(String dns, String username, String password, String type, String streamId, String extension) {
        Connection connection = parseConnection(dns, username, password);
        // Any type other than live, movie or series falls back to live.
        String lowerCase = n_2.G0(type).toString().toLowerCase(Locale.US);
        if (!streamTypes.contains(lowerCase)) {
            lowerCase = null;
        }
        String streamType = lowerCase == null ? "live" : lowerCase;
        String cleanId = n_2.A0(n_2.A0(n_2.G0(streamId).toString(), '?', (String) null, 2, (Object) null), '#', (String) null, 2, (Object) null);
        String rawExtension = n_2.K0(n_2.G0(extension == null ? "" : extension).toString(), '.');
        // The [^A-Za-z0-9] pattern leaves only letters and digits, so ".m3u8" yields "m3u8" and id
        // 123 becomes 123.m3u8. If nothing is left, the file name is the bare id.
        String cleanExtension = new j_2("[^A-Za-z0-9]").g(rawExtension, "");
        String fileName = !n_2.u(cleanExtension) ? cleanId + "." + cleanExtension : cleanId;
        // The path order is stream type, username, password, then file name, for example
        // live/u/p/123.ts after the base.
        return instance.buildBaseUrl(connection.getBaseUrl()).addPathSegment(streamType).addPathSegment(connection.getUsername()).addPathSegment(connection.getPassword()).addPathSegment(fileName).build().toString();
    }

    public static final String normalizeHost(String dns) {
        return parseConnectionDefaults$default(dns, (String) null, (String) null, 6, (Object) null).getBaseUrl();
    }

    /**
     * Both addresses are compared lowercased under Locale.US. A blank first address never matches,
     * not even another blank one.
     */
    public static final boolean isSameServer(String first, String second) {
        String trimmed = n_2.I0(normalizeHost(first), '/');
        Locale locale = Locale.US;
        String lowerCase = trimmed.toLowerCase(locale);
        String otherLowerCase = n_2.I0(normalizeHost(second), '/').toLowerCase(locale);
        return !n_2.u(lowerCase) && k_2.a(lowerCase, otherLowerCase);
    }
}
