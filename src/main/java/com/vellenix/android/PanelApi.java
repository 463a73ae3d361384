/*
 * Queries the panel's users endpoint with a mac_lookup action for a device MAC, parses the loosely
 * shaped JSON reply into an immutable PanelStatus, and wipes local account data on logout or
 * block. lookupBest sends up to five blocking requests (two GET URLs without and two with the
 * panel_login flags, then one form POST), keeps every reply that parses, and picks the best
 * through the StatusComparator, ServerCountComparator, CredentialsComparator and
 * DnsCountComparator chain. syncInBackground runs PanelSyncTask on a new thread. logout and
 * logoutToLogin read the session and MAC before clearing the stores they come from, then start
 * RemoteLogoutTask.
 */
package com.vellenix.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.concurrent.ThreadsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * PanelApi — Cliente de API para consulta de status no painel IPTV.
 *
 * Consulta o painel (mac_lookup) para verificar o status da conta
 * e sincronizar informações cadastrais (vencimento, logout, bloqueio).
 *
 * Métodos principais:
 * - syncInBackground(): Sincroniza status em background thread
 * - lookupBest(): Testa múltiplas URLs de API e retorna a melhor resposta
 * - logout(): Desloga usuário limpando credenciais e sessão
 * - showBlockScreen(): Mostra tela de bloqueio quando necessário
 */
public final class PanelApi {
    /**
     * Single shared instance; the constructor is private, and nested helpers and other classes in
     * the package reach private members through this instance and the static access methods.
     */
    public static final PanelApi instance = new PanelApi();

    /**
     * Immutable result of one parsed lookup reply; when built by parseLookupResult, every String
     * field holds a non-null value that is trimmed or empty, and raw holds the root object.
     */
    public static final class PanelStatus {
        /**
         * Normalized status: "ok", "waiting", "not_registered", or the panel's own lowercased
         * status; an "ok" that lacks DNS, username or password is stored as "waiting".
         */
        private final String status;
        private final boolean macRegistered;
        private final boolean macPending;
        private final boolean macHasCredentials;
        private final boolean forceLogin;
        private final boolean logout;
        private final String reason;
        private final String message;
        private final String dns;
        /**
         * Distinct DNS candidates with trailing slashes removed; a non-blank dns that was not
         * already collected is inserted at the front.
         */
        private final List<String> dnsList;
        private final List<ServerRepository.Server> servers;
        private final String username;
        private final String password;
        private final String vencimento;
        private final String nome;
        private final String whatsapp;
        private final String profileImageUrl;
        private final long profileUpdatedAt;
        private final int revendedorId;
        private final String logoUrl;
        private final boolean blocked;
        /**
         * Trimmed, lowercased block_reason, read from the root object only and never from the
         * nested sources.
         */
        private final String blockReason;
        private final String sessionToken;
        private final String credentialsSignature;
        /**
         * Root reply object, kept so callers can read fields that PanelStatus does not copy, such
         * as block_message or the block screen settings.
         */
        private final JSONObject raw;

        public PanelStatus(String status,
                           boolean macRegistered,
                           boolean macPending,
                           boolean macHasCredentials,
                           boolean forceLogin,
                           boolean logout,
                           String reason,
                           String message,
                           String dns,
                           List<String> dnsList,
                           List<ServerRepository.Server> servers,
                           String username,
                           String password,
                           String vencimento,
                           String nome,
                           String whatsapp,
                           String profileImageUrl,
                           long profileUpdatedAt,
                           int revendedorId,
                           String logoUrl,
                           boolean blocked,
                           String blockReason,
                           String sessionToken,
                           String credentialsSignature,
                           JSONObject raw) {
            this.status = status;
            this.macRegistered = macRegistered;
            this.macPending = macPending;
            this.macHasCredentials = macHasCredentials;
            this.forceLogin = forceLogin;
            this.logout = logout;
            this.reason = reason;
            this.message = message;
            this.dns = dns;
            this.dnsList = dnsList;
            this.servers = servers;
            this.username = username;
            this.password = password;
            this.vencimento = vencimento;
            this.nome = nome;
            this.whatsapp = whatsapp;
            this.profileImageUrl = profileImageUrl;
            this.profileUpdatedAt = profileUpdatedAt;
            this.revendedorId = revendedorId;
            this.logoUrl = logoUrl;
            this.blocked = blocked;
            this.blockReason = blockReason;
            this.sessionToken = sessionToken;
            this.credentialsSignature = credentialsSignature;
            this.raw = raw;
        }

        public String getBlockReason() {
            return blockReason;
        }

        public boolean isBlocked() {
            return blocked;
        }

        public String getDns() {
            return dns;
        }

        public List<String> getDnsList() {
            return dnsList;
        }

        public boolean isForceLogin() {
            return forceLogin;
        }

        public String getLogoUrl() {
            return logoUrl;
        }

        public boolean isLogout() {
            return logout;
        }

        public boolean isMacHasCredentials() {
            return macHasCredentials;
        }

        public boolean isMacPending() {
            return macPending;
        }

        public String getMessage() {
            return message;
        }

        public String getNome() {
            return nome;
        }

        public String getPassword() {
            return password;
        }

        public String getProfileImageUrl() {
            return profileImageUrl;
        }

        public long getProfileUpdatedAt() {
            return profileUpdatedAt;
        }

        public JSONObject getRaw() {
            return raw;
        }

        public String getReason() {
            return reason;
        }

        public int getRevendedorId() {
            return revendedorId;
        }

        public List<ServerRepository.Server> getServers() {
            return servers;
        }

        public String getSessionToken() {
            return sessionToken;
        }

        public String getCredentialsSignature() {
            return credentialsSignature;
        }

        public String getStatus() {
            return status;
        }

        public String getUsername() {
            return username;
        }

        public String getVencimento() {
            return vencimento;
        }

        public String getWhatsapp() {
            return whatsapp;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof PanelStatus)) {
                return false;
            }
            PanelStatus that = (PanelStatus) other;

            // Compares all 25 fields, including raw, with null-tolerant equality for the object
            // fields.
            return Intrinsics.areEqual(this.status, that.status) && this.macRegistered == that.macRegistered && this.macPending == that.macPending && this.macHasCredentials == that.macHasCredentials && this.forceLogin == that.forceLogin && this.logout == that.logout && Intrinsics.areEqual(this.reason, that.reason) && Intrinsics.areEqual(this.message, that.message) && Intrinsics.areEqual(this.dns, that.dns) && Intrinsics.areEqual(this.dnsList, that.dnsList) && Intrinsics.areEqual(this.servers, that.servers) && Intrinsics.areEqual(this.username, that.username) && Intrinsics.areEqual(this.password, that.password) && Intrinsics.areEqual(this.vencimento, that.vencimento) && Intrinsics.areEqual(this.nome, that.nome) && Intrinsics.areEqual(this.whatsapp, that.whatsapp) && Intrinsics.areEqual(this.profileImageUrl, that.profileImageUrl) && this.profileUpdatedAt == that.profileUpdatedAt && this.revendedorId == that.revendedorId && Intrinsics.areEqual(this.logoUrl, that.logoUrl) && this.blocked == that.blocked && Intrinsics.areEqual(this.blockReason, that.blockReason) && Intrinsics.areEqual(this.sessionToken, that.sessionToken) && Intrinsics.areEqual(this.credentialsSignature, that.credentialsSignature) && Intrinsics.areEqual(this.raw, that.raw);
        }

        @Override
        public int hashCode() {
            // Folds every field in declaration order with multiplier 31; only raw is null-checked,
            // so the other object fields must be non-null, as parseLookupResult provides.
            int result = this.status.hashCode();
            result = result * 31 + Boolean.hashCode(this.macRegistered);
            result = result * 31 + Boolean.hashCode(this.macPending);
            result = result * 31 + Boolean.hashCode(this.macHasCredentials);
            result = result * 31 + Boolean.hashCode(this.forceLogin);
            result = result * 31 + Boolean.hashCode(this.logout);
            result = result * 31 + this.reason.hashCode();
            result = result * 31 + this.message.hashCode();
            result = result * 31 + this.dns.hashCode();
            result = result * 31 + this.dnsList.hashCode();
            result = result * 31 + this.servers.hashCode();
            result = result * 31 + this.username.hashCode();
            result = result * 31 + this.password.hashCode();
            result = result * 31 + this.vencimento.hashCode();
            result = result * 31 + this.nome.hashCode();
            result = result * 31 + this.whatsapp.hashCode();
            result = result * 31 + this.profileImageUrl.hashCode();
            result = result * 31 + Long.hashCode(this.profileUpdatedAt);
            result = result * 31 + this.revendedorId;
            result = result * 31 + this.logoUrl.hashCode();
            result = result * 31 + Boolean.hashCode(this.blocked);
            result = result * 31 + this.blockReason.hashCode();
            result = result * 31 + this.sessionToken.hashCode();
            result = result * 31 + this.credentialsSignature.hashCode();
            result = result * 31 + (this.raw == null ? 0 : this.raw.hashCode());
            return result;
        }

        @Override
        public String toString() {
            // Lists every field under the label LookupResult.
            return "LookupResult(status=" + this.status + ", macRegistered=" + this.macRegistered + ", macPending=" + this.macPending + ", macHasCredentials=" + this.macHasCredentials + ", forceLogin=" + this.forceLogin + ", logout=" + this.logout + ", reason=" + this.reason + ", message=" + this.message + ", dns=" + this.dns + ", dnsList=" + this.dnsList + ", servers=" + this.servers + ", username=" + this.username + ", password=" + this.password + ", vencimento=" + this.vencimento + ", nome=" + this.nome + ", whatsapp=" + this.whatsapp + ", profileImageUrl=" + this.profileImageUrl + ", profileUpdatedAt=" + this.profileUpdatedAt + ", revendedorId=" + this.revendedorId + ", logoUrl=" + this.logoUrl + ", blocked=" + this.blocked + ", blockReason=" + this.blockReason + ", sessionToken=" + this.sessionToken + ", credentialsSignature=" + this.credentialsSignature + ", raw=" + this.raw + ")";
        }
    }

    /**
     * Hex-encodes the MD5 digest of the UTF-8 bytes as two lowercase digits per byte, giving 32
     * characters; any failure yields an empty string.
     */
    private final String md5(String value) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(value.getBytes(Charsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            byte[] bytes = digest;
            for (byte b : bytes) {
                builder.append(String.format("%02x", b));
            }

            return builder.toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    private PanelApi() {
    }

    /**
     * Built once, on the first getClient call, by PanelClientFactory.
     */
    private static final Lazy client$delegate = LazyKt.lazy(PanelClientFactory.INSTANCE);

    /**
     * Static bridges that let the comparators and task classes in this package call private
     * members through the shared instance.
     */
    public static final OkHttpClient accessClient(PanelApi api) {
        return api.getClient();
    }

    public static final boolean accessIsValid(PanelApi api, PanelStatus status) {
        return api.isValid(status);
    }

    public static final boolean accessIsBlocked(PanelApi api, PanelStatus status) {
        return api.isBlocked(status);
    }

    public static final String accessMd5(PanelApi api, String value) {
        return api.md5(value);
    }

    /**
     * Returns the lazily built OkHttpClient; every request in this class and in RemoteLogoutTask
     * goes through it.
     */
    private final OkHttpClient getClient() {
        return (OkHttpClient) client$delegate.getValue();
    }

    /**
     * A result counts as usable when its status is "ok" and dns, username and password are all
     * non-blank after trimming; CredentialsComparator ranks such results higher.
     */
    private final boolean isValid(PanelStatus status) {
        return Intrinsics.areEqual(status.getStatus(), "ok") &&
                !StringsKt.isBlank((CharSequence) StringsKt.trim((CharSequence) status.getDns()).toString()) &&
                !StringsKt.isBlank((CharSequence) StringsKt.trim((CharSequence) status.getUsername()).toString()) &&
                !StringsKt.isBlank((CharSequence) StringsKt.trim((CharSequence) status.getPassword()).toString());
    }

    /** Bloqueio por tipo de dispositivo (mobile_blocked / tv_blocked). */
    private final boolean isBlocked(PanelStatus status) {
        // Example: blocked=true with block_reason " TV_Blocked " normalizes to tv_blocked and
        // returns true; blocked=false returns false whatever the reason.
        String reason = StringsKt.trim((CharSequence) status.getBlockReason()).toString().toLowerCase(Locale.US);

        return status.isBlocked() && (Intrinsics.areEqual(reason, "mobile_blocked") || Intrinsics.areEqual(reason, "tv_blocked"));
    }

    private final boolean containsParam(String url, String key) {
        // Matches the regex-escaped key followed by '=' at the start of the URL or after '?' or
        // '&', so "mac" matches "?mac=AA" but not "?xmac=AA".
        return new Regex("(?:^|[?&])" + Regex.Companion.escape(key) + "=").containsMatchIn(url);
    }

    /**
     * Appends each usable parameter in the map's iteration order, skipping blank keys, null or
     * blank values and keys the URL already carries, so values already in the base URL win.
     */
    private final String appendQuery(String url, Map params) {
        for (Map.Entry entry : (Iterable<Map.Entry>) params.entrySet()) {
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();
            if (!StringsKt.isBlank(key) && value != null && !StringsKt.isBlank(value) && !containsParam(url, key)) {
                StringBuilder builder = (new StringBuilder()).append(url);
                String separator = "?";
                if (StringsKt.contains(url, "?", false)) {
                    separator = "&";
                }

                // Key and value are both form-encoded, so a space becomes '+'.
                builder = builder.append(separator).append(PanelApi.instance.urlEncode(key)).append('=');
                if (value == null) {
                    value = "";
                }

                url = builder.append(PanelApi.instance.urlEncode(value)).toString();
            }
        }

        return url;
    }

    /**
     * Builds the GET URLs for one lookup: a route URL from AppConfigKt.buildRouteUrl and the users
     * URL with the same parameters appended; blank results are dropped, so the list holds zero to
     * two entries.
     */
    private final List buildLookupUrls(String mac, String deviceType, boolean panelLogin, String sessionToken) {
        // mutableMapOf keeps insertion order, which fixes the query order; _ts carries the current
        // time in milliseconds, so each call yields different URLs, and appendQuery skips a null
        // or blank session_token.
        Map params = MapsKt.mutableMapOf(new Pair[]{TuplesKt.to("api_action", "mac_lookup"), TuplesKt.to("mac", mac), TuplesKt.to("device_type", deviceType), TuplesKt.to("include_servers", "1"), TuplesKt.to("multi_server", "1"), TuplesKt.to("session_check", "1"), TuplesKt.to("session_token", sessionToken), TuplesKt.to("_ts", String.valueOf(System.currentTimeMillis()))});

        // The panel_login variant adds its two flags after _ts; lookupBest calls this once without
        // them and once with them.
        if (panelLogin) {
            params.put("panel_login", "1");
            params.put("fast_panel_login", "1");
        }

        Iterable urls = CollectionsKt.listOf(new String[]{AppConfigKt.buildRouteUrl("users", params), this.appendQuery(AppConfigKt.RouteUrls.usersUrl(), params)});
        Collection filtered = new ArrayList();
        Iterator iterator = urls.iterator();

        Object element;
        while (iterator.hasNext()) {
            element = iterator.next();
            String it = (String) element;
            if (!StringsKt.isBlank(it)) {
                filtered.add(element);
            }
        }

        // Returns a read-only list of the non-blank URLs, route URL first.
        return CollectionsKt.toList((Iterable) filtered);
    }

    /**
     * Form-encodes value as UTF-8; if encoding throws, the raw value is used unencoded.
     */
    private final String urlEncode(String value) {
        String encoded;
        try {
            encoded = URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            encoded = value;
        }

        return encoded;
    }

    /**
     * Runs one request and adds its parsed result; failed or unparseable replies add nothing, so
     * results holds only parsed PanelStatus objects.
     */
    private static final void collectLookup(ArrayList results, Request request) {
        PanelStatus result = instance.fetchLookup(request);
        if (result != null) {
            results.add(result);
        }

    }

    /**
     * Executes the request synchronously and returns the parsed PanelStatus, or null when the call
     * throws, the body is blank, no JSON object can be parsed, or parsing throws. Once a response
     * exists it is closed on both the normal and the error path.
     */
    private final PanelStatus fetchLookup(Request request) {
        Response response;
        try {
            response = getClient().newCall(request).execute();
        } catch (Exception e) {
            return null;
        }

        PanelStatus result;
        try {
            try {
                ResponseBody responseBody = response.body();
                String body = null;
                if (responseBody != null) {
                    String text = responseBody.string();
                    if (text != null) {
                        body = StringsKt.trim((CharSequence) text).toString();
                    }
                }

                // A missing body is treated like an empty one and ends with a null result.
                if (body == null) {
                    body = "";
                }

                result = null;
                if (!StringsKt.isBlank((CharSequence) body)) {
                    // Ignora qualquer texto antes do primeiro '{' da resposta.
                    String jsonText = StringsKt.trim((CharSequence) body.substring(RangesKt.coerceAtLeast(StringsKt.indexOf((CharSequence) body, '{', 0, false), 0))).toString();
                    // Example: a body "notice {"status":"ok"}" is cut at the '{' and parsed; a
                    // body with no '{' gets index -1, raised to 0, so it keeps its first
                    // character, fails this check and yields null.
                    if (StringsKt.startsWith(jsonText, "{", false)) {
                        JSONObject json = null;
                        try {
                            // A malformed object leaves json null, so the result stays null
                            // instead of throwing.
                            json = new JSONObject(jsonText);
                        } catch (Exception e) {
                        }

                        if (json != null) {
                            result = this.parseLookupResult(json);
                        }
                    }
                }
            } catch (Throwable t) {
                // Closes the response with the error attached, then rethrows to the outer catch,
                // which returns null.
                CloseableKt.closeFinally(response, t);
                throw t;
            }

            CloseableKt.closeFinally(response, null);
        } catch (Exception e) {
            return null;
        }

        return result;
    }

    /**
     * Maps one reply into PanelStatus while tolerating several naming schemes: values are looked
     * up in the root object and then in nested objects under data, dados, credenciais,
     * credentials, usuario, user and account.
     */
    private final PanelStatus parseLookupResult(JSONObject json) throws JSONException {
        // optString yields an empty string for a missing status, which leads to the fallbacks
        // below.
        String status = StringsKt.trim((CharSequence) json.optString("status")).toString().toLowerCase(Locale.US);

        final boolean containsCredentials = json.optBoolean("mac_has_credentials", false);

        // Normalization: "success" becomes "ok"; a blank status becomes "ok" when
        // mac_has_credentials or ok is true, else "not_registered" when logout is true, else
        // "waiting"; any other value, such as "inactive", is kept lowercased.
        if (!Intrinsics.areEqual(status, "success")) {

            if (StringsKt.isBlank((CharSequence) status)) {

                if (containsCredentials || json.optBoolean("ok", false)) {
                    status = "ok";
                } else if (json.optBoolean("logout", false)) {
                    status = "not_registered";
                } else {
                    json.optBoolean("mac_pending", false);
                    status = "waiting";
                }

            }

        } else {

            status = "ok";
        }

        // Order matters: firstNonBlank checks the root first, then the nested objects in the order
        // of the key list, so a root value wins over a nested one.
        List sources = new ArrayList();
        sources.add(json);

        List dnsList = CollectionsKt.listOf(new String[]{"data", "dados", "credenciais", "credentials", "usuario", "user", "account"});

        // Only keys holding a JSON object are added; a string or an array under the same key is
        // ignored.
        for (String key : (List<String>) dnsList) {
            JSONObject nested = json.optJSONObject(key);
            if (nested != null) {
                sources.add(nested);
            }
        }

        List dnsCandidates = new ArrayList();

        // Collects candidates from every source: first its dns_list array (or dns when dns is an
        // array), then the single-value keys, each normalized and deduplicated by addDnsCandidate.
        for (JSONObject source : (List<JSONObject>) sources) {
            JSONArray dnsArray = source.optJSONArray("dns_list");

            if (dnsArray == null) {
                // optJSONArray gives null when dns is a plain string; the optString call below
                // picks that string up instead.
                dnsArray = source.optJSONArray("dns");
            }

            if (dnsArray != null) {
                int i = 0;
                int l = dnsArray.length();

                for (; i < l; ++i) {
                    instance.addDnsCandidate(dnsCandidates, dnsArray.optString(i));
                }
            }

            instance.addDnsCandidate(dnsCandidates, source.optString("dns"));
            instance.addDnsCandidate(dnsCandidates, source.optString("dns_selected"));
            instance.addDnsCandidate(dnsCandidates, source.optString("dns_salva"));
            instance.addDnsCandidate(dnsCandidates, source.optString("dns_url"));
            instance.addDnsCandidate(dnsCandidates, source.optString("base_url"));
            instance.addDnsCandidate(dnsCandidates, source.optString("url"));
            instance.addDnsCandidate(dnsCandidates, source.optString("host"));
        }

        String dns = StringsKt.trimEnd(instance.firstNonBlank(sources, new String[]{"dns", "dns_selected", "dns_salva", "dns_url", "base_url", "url", "host"}), new char[]{'/'});

        // With no keyed value, the first collected candidate is used, which can come from a
        // dns_list array; with none, dns stays empty.
        if (StringsKt.isBlank((CharSequence) dns)) {
            dns = (String) CollectionsKt.firstOrNull(dnsCandidates);
            if (dns == null) {
                dns = "";
            }
        }

        // Adds dns at the front only when it is missing; if it was already collected it keeps its
        // position in the list.
        if (!StringsKt.isBlank((CharSequence) dns) && !dnsCandidates.contains(dns)) {
            dnsCandidates.add(0, dns);
        }

        // Key order sets precedence within each source, so username beats login in the same
        // object.
        String username = instance.firstNonBlank(sources, new String[]{"username", "login", "usuario", "user_name", "xtream_user", "user"});
        String password = instance.firstNonBlank(sources, new String[]{"password", "senha", "pass", "xtream_pass"});
        // "ok" sem DNS ou credenciais completas ainda é tratado como aguardando.
        String resultStatus = Intrinsics.areEqual(status, "ok") && (StringsKt.isBlank((CharSequence) dns) || StringsKt.isBlank((CharSequence) username) || StringsKt.isBlank((CharSequence) password)) ? "waiting" : status;

        // These three flags take the panel's explicit booleans when present; otherwise they
        // default from the normalized status before the waiting downgrade, so an "ok" that lacks a
        // password still defaults macHasCredentials to true.
        boolean macRegistered = json.optBoolean("mac_registered", SetsKt.setOf(new String[]{"waiting", "ok"}).contains(status));
        boolean macPending = json.optBoolean("mac_pending", Intrinsics.areEqual(status, "waiting"));

        boolean macHasCredentials = json.optBoolean("mac_has_credentials", Intrinsics.areEqual(status, "ok"));

        boolean forceLogin = json.optBoolean("force_login", false);
        boolean logout = json.optBoolean("logout", false);
        String reason = instance.firstNonBlank(sources, new String[]{"reason", "logout_reason", "pending_reason"});
        String message = instance.firstNonBlank(sources, new String[]{"message", "mensagem"});
        List servers = ServerRepository.INSTANCE.parseServers(json);
        String vencimento = instance.firstNonBlank(sources, new String[]{"vencimento", "vencimento_painel", "vencimento_xui", "expiration", "expira"});
        String nome = instance.firstNonBlank(sources, new String[]{"nome_cliente", "nome", "name", "cliente"});
        String whatsapp = instance.firstNonBlank(sources, new String[]{"whatsapp", "telefone", "phone"});
        String profileImageUrl = instance.firstNonBlank(sources, new String[]{"profile_image_url"});
        // A missing or non-numeric profile_updated_at parses to null and becomes 0; negative
        // values are raised to 0.
        Long updatedAt = StringsKt.toLongOrNull(instance.firstNonBlank(sources, new String[]{"profile_updated_at"}));
        long profileUpdatedAt = updatedAt != null ? RangesKt.coerceAtLeast(updatedAt.longValue(), 0L) : 0L;
        // The owner id comes from the first non-blank of three keys; "-5" becomes 0 and "abc"
        // becomes 0.
        Integer ownerId = StringsKt.toIntOrNull(instance.firstNonBlank(sources, new String[]{"revendedor_id", "owner_id", "usuario_id"}));
        int revendedorId = ownerId != null ? RangesKt.coerceAtLeast(ownerId.intValue(), 0) : 0;
        String logoUrl = instance.firstNonBlank(sources, new String[]{"logo_url", "revenda_logo_url"});
        // blocked is true when the root flag is set or the status is blocked, device_blocked,
        // disabled or banned; those statuses pass through to PanelStatus unchanged.
        boolean blocked = json.optBoolean("blocked", false) || SetsKt.setOf(new String[]{"blocked", "device_blocked", "disabled", "banned"}).contains(status);

        String blockReason = StringsKt.trim((CharSequence) json.optString("block_reason")).toString().toLowerCase(Locale.US);
        // The session token and credentials signature come from the first source that has them,
        // like the other text fields.
        String sessionToken = instance.firstNonBlank(sources, new String[]{"session_token"});
        String credentialsSignature = instance.firstNonBlank(sources, new String[]{"credentials_signature"});

        // dnsCandidates becomes dnsList, and the root json is kept as raw.
        return new PanelStatus(resultStatus, macRegistered, macPending, macHasCredentials, forceLogin, logout, reason, message, dns, dnsCandidates, servers, username, password, vencimento, nome, whatsapp, profileImageUrl, profileUpdatedAt, revendedorId, logoUrl, blocked, blockReason, sessionToken, credentialsSignature, json);
    }

    private final void addDnsCandidate(List candidates, String value) {
        String trimmed = null;
        if (value != null) {
            trimmed = StringsKt.trim((CharSequence) value).toString();
        }

        String dns = StringsKt.trimEnd(trimmed == null ? "" : trimmed, new char[]{'/'});
        if (!StringsKt.isBlank((CharSequence) dns) && !Intrinsics.areEqual(dns, "null") && !candidates.contains(dns)) {
            candidates.add(dns);
        }

    }

    /**
     * Returns the first trimmed value that is neither blank nor the literal "null", scanning
     * sources in order and, within each source, keys in order; returns an empty string when
     * nothing qualifies.
     */
    private final String firstNonBlank(List sources, String... keys) {
        for (JSONObject item : (Iterable<JSONObject>) sources) {
            for (String key : keys) {
                String value = StringsKt.trim((CharSequence) item.optString(key)).toString();
                if (!StringsKt.isBlank((CharSequence) value) && !Intrinsics.areEqual(value, "null")) {
                    return value;
                }
            }
        }

        return "";
    }

    /**
     * Starts RemoteLogoutTask at once on a new non-daemon thread, so the caller returns before the
     * network request finishes.
     */
    private final void runRemoteLogout(Context context, String mac, final SessionStore.SessionState expectedSession, final String reason, final Function0 callback) {
        ThreadsKt.thread(true, false, null, "mac-panel-safe-logout", -1, new RemoteLogoutTask(mac, context, reason, expectedSession, callback));
    }

    /**
     * Prefers the MAC saved with the user; falls back to DeviceIdentifier.getDeviceId when that
     * MAC is blank or the repository throws, and to an empty string if that also throws. An empty
     * result makes RemoteLogoutTask skip its request.
     */
    private final String resolveMac(Context context) {
        String mac;
        try {
            UserRepository repository = new UserRepository(context);
            Map user = repository.getUser();
            String storedMac = "";
            String value = user != null ? (String) user.get("mac") : null;
            if (value != null) {
                storedMac = value;
            }

            mac = StringsKt.trim((CharSequence) storedMac).toString();
            if (StringsKt.isBlank((CharSequence) mac)) {
                mac = DeviceIdentifier.getDeviceId(context);
            }
        } catch (Exception e) {
            try {
                mac = DeviceIdentifier.getDeviceId(context);
            } catch (Exception e2) {
                mac = "";
            }
        }

        return mac;
    }

    /**
     * Runs PanelSyncTask on a new thread and passes only the application context, so the thread
     * holds no Activity.
     */
    public final void syncInBackground(Context context) {
        Context appContext = context.getApplicationContext();

        ThreadsKt.thread(true, false, null, "mac-panel-sync", -1, new PanelSyncTask(appContext));
    }

    /**
     * Ends the session both locally and on the panel; callback runs after the remote step, or
     * immediately when SessionStore is disabled, in which case nothing is cleared.
     */
    public final void logout(Context context, Function0 callback) {
        Context appContext = context.getApplicationContext();
        if (!SessionStore.INSTANCE.isEnabled()) {
            if (callback != null) {
                callback.invoke();
            }
        } else {
            // Session and MAC are read before anything is cleared, because deleteUser removes the
            // stored MAC that resolveMac reads and the session has to be captured before
            // clearSession.
            SessionStore.SessionState session = SessionStore.INSTANCE.getSession(appContext);
            String mac = PanelApi.instance.resolveMac(appContext);

            // Each store is cleared in its own try block, so one failure does not stop the rest of
            // the wipe.
            try {
                UserRepository repository = new UserRepository(appContext);
                repository.deleteUser();
            } catch (Exception e) {
            }

            try {
                ServerRepository.INSTANCE.clearServers(appContext);
            } catch (Exception e) {
            }

            try {
                SharedPreferences prefs = appContext.getSharedPreferences("iptv", 0);
                prefs.edit().clear().apply();
            } catch (Exception e) {
            }

            try {
                SharedPreferences syncPrefs = appContext.getSharedPreferences("continue_sync_state", 0);
                syncPrefs.edit().clear().apply();
            } catch (Exception e) {
            }

            try {
                PanelBrandingPrefs.INSTANCE.clearBranding(appContext);
            } catch (Exception e) {
            }

            try {
                ProfileImageCache.clearCache$default(ProfileImageCache.INSTANCE, appContext, null, 2, null);
            } catch (Exception e) {
            }

            // The session is cleared only after the local data, and the remote request starts
            // last, using the session captured earlier.
            SessionStore.INSTANCE.clearSession(appContext);
            runRemoteLogout(appContext, mac, session, "app_logout", callback);
        }
    }

    /**
     * Like logout but without a callback, and it then opens LoginActivity; reason is shown to the
     * user while remoteReason goes to the panel. It does nothing while SessionStore is disabled.
     */
    public final void logoutToLogin(Context context, String reason, String remoteReason) {
        Context appContext = context.getApplicationContext();
        if (!SessionStore.INSTANCE.isEnabled()) {
            return;
        }


        SessionStore.SessionState session = SessionStore.INSTANCE.getSession(appContext);
        String mac = resolveMac(appContext);
        // Here the remote request starts before the local wipe; it works from the MAC and session
        // already captured, so the wipe below does not change what it sends.
        runRemoteLogout(appContext, mac, session, remoteReason, (Function0) null);

        try {
            UserRepository repository = new UserRepository(appContext);
            repository.deleteUser();
        } catch (Exception e) {
        }

        try {
            ServerRepository.INSTANCE.clearServers(appContext);
        } catch (Exception e) {
        }

        try {
            SharedPreferences prefs = appContext.getSharedPreferences("iptv", 0);
            prefs.edit().clear().apply();
        } catch (Exception e) {
        }

        try {
            SharedPreferences syncPrefs = appContext.getSharedPreferences("continue_sync_state", 0);
            syncPrefs.edit().clear().apply();
        } catch (Exception e) {
        }

        try {
            PanelBrandingPrefs.INSTANCE.clearBranding(appContext);
        } catch (Exception e) {
        }

        try {
            ProfileImageCache.clearCache$default(ProfileImageCache.INSTANCE, appContext, null, 2, null);
        } catch (Exception e) {
        }

        // Clearing the session comes after the stores and before the login screen opens.
        SessionStore.INSTANCE.clearSession(appContext);

        try {
            Intent intent = new Intent(appContext, LoginActivity.class);
            // These flags start LoginActivity in a new, cleared task, so no earlier screen stays
            // on the back stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // LoginActivity receives logged_out and force_clean_login set to true, plus the
            // message to show.
            intent.putExtra("logged_out", true);
            intent.putExtra("logout_reason", reason);
            intent.putExtra("force_clean_login", true);
            appContext.startActivity(intent);
        } catch (Exception e) {
        }

    }

    /**
     * Saves the block screen content into the block_screen preferences, wipes local account data
     * unless the block is for maintenance, then opens BlockedActivity. Unlike logout it leaves
     * SessionStore untouched and sends no remote request.
     */
    public final void showBlockScreen(Context context, String blockReason, JSONObject blockInfo) {
        Context appContext = context.getApplicationContext();

        try {
            SharedPreferences.Editor editor = appContext.getSharedPreferences("block_screen", 0).edit();
            // Each value prefers blockInfo with a fallback: title to "Acesso bloqueado", message
            // to blockReason, show_qrcode to true, qrcode_payload to block_qrcode_url, logo_url to
            // revenda_logo_url, background_url to maintenance_background.
            String title = "Acesso bloqueado";
            if (blockInfo != null) {
                String blockTitle = blockInfo.optString("block_title");
                if (blockTitle != null && !StringsKt.isBlank(blockTitle)) {
                    title = blockTitle;
                }
            }

            editor = editor.putString("title", title);
            String message = blockReason;
            if (blockInfo != null) {
                String blockMessage = blockInfo.optString("block_message");
                if (blockMessage != null && !StringsKt.isBlank(blockMessage)) {
                    message = blockMessage;
                }
            }

            editor = editor.putString("message", message).putBoolean("show_qrcode", blockInfo != null ? blockInfo.optBoolean("block_show_qrcode", true) : true);

            String qrcodeUrl = blockInfo != null ? blockInfo.optString("block_qrcode_url") : null;
            if (qrcodeUrl == null) {
                qrcodeUrl = "";
            }

            editor = editor.putString("qrcode_url", qrcodeUrl);

            String qrcodePayload = blockInfo != null ? blockInfo.optString("block_qrcode_payload") : null;
            if (qrcodePayload == null || StringsKt.isBlank(qrcodePayload)) {
                qrcodePayload = blockInfo != null ? blockInfo.optString("block_qrcode_url") : null;
                if (qrcodePayload == null) {
                    qrcodePayload = "";
                }
            }

            editor = editor.putString("qrcode_payload", qrcodePayload);

            String logoUrl = blockInfo != null ? blockInfo.optString("logo_url") : null;
            if (logoUrl == null || StringsKt.isBlank(logoUrl)) {
                logoUrl = blockInfo != null ? blockInfo.optString("revenda_logo_url") : null;
                if (logoUrl == null) {
                    logoUrl = "";
                }
            }

            editor = editor.putString("logo_url", logoUrl);

            String background = blockInfo != null ? blockInfo.optString("block_background") : null;
            if (background == null || StringsKt.isBlank(background)) {
                background = blockInfo != null ? blockInfo.optString("maintenance_background") : null;
                if (background == null) {
                    background = "";
                }
            }

            editor = editor.putString("background_url", background);

            String reasonText = "";
            if (blockInfo != null) {
                String storedReason = blockInfo.optString("block_reason");
                if (storedReason != null) {
                    reasonText = storedReason;
                }
            }

            // A single apply writes every key together; an exception anywhere above skips the
            // whole write but not the wipe or the navigation below.
            editor.putString("reason", reasonText).apply();
        } catch (Exception e) {
        }

        // Example: block_reason "Maintenance_window" contains maintenance when case is ignored, so
        // local data is kept; a null blockInfo never counts as maintenance and leads to the wipe.
        boolean isManutencao = blockInfo != null && StringsKt.contains((CharSequence) blockInfo.optString("block_reason"), "maintenance", true);
        if (!isManutencao) {
            try {
                UserRepository repository = new UserRepository(appContext);
                repository.deleteUser();
            } catch (Exception e) {
            }

            try {
                ServerRepository.INSTANCE.clearServers(appContext);
            } catch (Exception e) {
            }

            try {
                SharedPreferences prefs = appContext.getSharedPreferences("iptv", 0);
                prefs.edit().clear().apply();
            } catch (Exception e) {
            }

            try {
                PanelBrandingPrefs.INSTANCE.clearBranding(appContext);
            } catch (Exception e) {
            }

            try {
                ProfileImageCache.clearCache$default(ProfileImageCache.INSTANCE, appContext, null, 2, null);
            } catch (Exception e) {
            }

            try {
                SharedPreferences syncPrefs = appContext.getSharedPreferences("continue_sync_state", 0);
                syncPrefs.edit().clear().apply();
            } catch (Exception e) {
            }
        }

        try {
            Intent intent = new Intent(appContext, BlockedActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            appContext.startActivity(intent);
        } catch (Exception e) {
            // If BlockedActivity cannot start, falls back to a full logoutToLogin with remote
            // reason "panel_logout", using blockReason as the message.
            logoutWithDefaultReason$default(this, appContext, blockReason, (String) null, 4, (Object) null);
        }
    }

    /**
     * Bit 4 of mask replaces remoteReason with "panel_logout"; the other bits and marker are
     * ignored.
     */
    public static void logoutWithDefaultReason$default(PanelApi api, Context context, String reason, String remoteReason, int mask, Object marker) {
        if ((mask & 4) != 0) {
            remoteReason = "panel_logout";
        }

        api.logoutToLogin(context, reason, remoteReason);
    }

    /**
     * Blocking: makes up to five sequential network calls, so it must not run on the main thread.
     * Returns null for a blank normalized MAC or when no reply parses, otherwise the
     * highest-ranked result.
     */
    public final PanelStatus lookupBest(Context context, String mac) {
        String safeMac = DeviceIdentifier.normalizeMacAddress(mac);
        if (StringsKt.isBlank((CharSequence) safeMac)) {
            return null;
        }

        ArrayList results = new ArrayList();

        String deviceType = DeviceTypeDetector.getDeviceType(context);
        // The token is read once for both sets of GET URLs; the POST below reads it again.
        String sessionToken = SessionStore.INSTANCE.getSession(context).getSessionToken();

        // Plain lookups go first, then the panel_login variants, then the POST; every parsed reply
        // is pooled before ranking.
        for (Object item : (Iterable) this.buildLookupUrls(safeMac, deviceType, false, sessionToken)) {
            String url = (String) item;
            collectLookup(results, new Request.Builder().url(url).get().header("Cache-Control", "no-cache, no-store").build());
        }

        for (Object item : (Iterable) this.buildLookupUrls(safeMac, deviceType, true, sessionToken)) {
            String url = (String) item;
            collectLookup(results, new Request.Builder().url(url).get().header("Cache-Control", "no-cache, no-store").build());
        }

        // A Throwable while building or sending the POST is swallowed, so the GET results can
        // still be ranked.
        try {
            Request.Builder builder = new Request.Builder();
            String postUrl = AppConfigKt.RouteUrls.usersUrl();

            FormBody form = new FormBody.Builder().add("api_action", "mac_lookup")
                    .add("panel_login", "1")
                    .add("fast_panel_login", "1")
                    .add("include_servers", "1")
                    .add("multi_server", "1")
                    .add("mac", safeMac)
                    .add("device_type", deviceType)
                    .add("session_check", "1")
                    .add("session_token", SessionStore.INSTANCE.getSession(context).getSessionToken()).build();

            Request postRequest = builder.url(postUrl)
                    .post(form)
                    .header("Cache-Control", "no-cache, no-store")
                    .header("Pragma", "no-cache")
                    .build();
            collectLookup(results, postRequest);
        } catch (Throwable ignored) {
        }

        if (results.isEmpty()) {
            return null;
        } else {
            // Each comparator consults the one it wraps first, so priority runs status rank, then
            // server count, then valid credentials, then DNS count. Example: two unblocked "ok"
            // replies with 3 and 0 servers pick the 3-server one before credentials or DNS are
            // checked.
            StatusComparator statusComparator = new StatusComparator();
            ServerCountComparator serverCountComparator = new ServerCountComparator(statusComparator);
            CredentialsComparator credentialsComparator = new CredentialsComparator(serverCountComparator);
            DnsCountComparator dnsCountComparator = new DnsCountComparator(credentialsComparator);
            PanelStatus best = (PanelStatus) CollectionsKt.maxWithOrNull(results, dnsCountComparator);

            return best;
        }
    }
}
