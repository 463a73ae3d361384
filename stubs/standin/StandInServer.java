// Stand-in for the reseller panel and the user's Xtream server (outside servers that can't be had):
// answers the routes the app calls, computed from the request and the data files in stubs/data.
// This file: the HTTP server, request parsing and routing, and the panel's /panel/api/users actions.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInServer {

    /** One HTTP answer. */
    record Reply(int status, String contentType, byte[] body) {
        static Reply json(int status, Object value) {
            return new Reply(status, "application/json; charset=utf-8",
                    Util.json(value).getBytes(StandardCharsets.UTF_8));
        }

        static Reply notFound() {
            return json(404, Util.obj("status", "error", "message", "not found"));
        }
    }

    private final HttpServer http;
    private final ExecutorService executor;
    private final List<String> requests = new ArrayList<>();
    private final Xtream xtream;
    private final Sports sports;
    private final PanelEvents events;
    private final Profiles profiles;
    private final Tmdb tmdb;
    private final Playlists playlists;
    private final Retro retro;

    // Data files. Devices are mutable (setDevice, clear_mac_credentials); the rest is read-only.
    private final Map<String, Map<String, String>> devices = new LinkedHashMap<>();
    private final Map<String, String> pairingCodes = new HashMap<>();
    private final Map<String, Long> pairingCreatedAt = new HashMap<>();
    final List<Map<String, String>> servers;
    final List<Map<String, String>> accounts;
    final List<Map<String, String>> categories;
    final List<Map<String, String>> live;
    final List<Map<String, String>> movies;
    final List<Map<String, String>> series;
    final List<Map<String, String>> episodes;
    final List<Map<String, String>> epg;

    private StandInServer(int port, Path dataDir) throws IOException {
        for (Map<String, String> row : Util.readTsv(dataDir.resolve("devices.tsv"))) {
            devices.put(normaliseMac(row.get("mac")), row);
        }
        servers = Util.readTsv(dataDir.resolve("servers.tsv"));
        accounts = Util.readTsv(dataDir.resolve("accounts.tsv"));
        categories = Util.readTsv(dataDir.resolve("categories.tsv"));
        live = Util.readTsv(dataDir.resolve("live.tsv"));
        movies = Util.readTsv(dataDir.resolve("movies.tsv"));
        series = Util.readTsv(dataDir.resolve("series.tsv"));
        episodes = Util.readTsv(dataDir.resolve("episodes.tsv"));
        epg = Util.readTsv(dataDir.resolve("epg.tsv"));
        xtream = new Xtream(this);
        sports = new Sports(dataDir);
        events = new PanelEvents(this, dataDir);
        profiles = new Profiles(this, dataDir);
        tmdb = new Tmdb(dataDir);
        playlists = new Playlists(this, dataDir);
        retro = new Retro(dataDir);

        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newFixedThreadPool(4);
        http.setExecutor(executor);
        http.createContext("/", this::handle);
    }

    /** Starts on the given port (0 = a free one), reading data from system property standin.data (default stubs/data). */
    public static StandInServer start(int port) {
        Path dataDir = Path.of(System.getProperty("standin.data", "stubs/data"));
        try {
            StandInServer server = new StandInServer(port, dataDir);
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public String panelUrl() {
        return baseUrl() + "/panel";
    }

    int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Changes one field of a device in memory (creates the device if the mac is unknown). */
    public synchronized void setDevice(String mac, String column, String value) {
        String key = normaliseMac(mac);
        devices.computeIfAbsent(key, k -> new LinkedHashMap<>(Map.of("mac", k))).put(column, value);
    }

    /** A copy of a device's fields, or null for an unknown mac. */
    public synchronized Map<String, String> device(String mac) {
        Map<String, String> device = devices.get(normaliseMac(mac));
        return device == null ? null : new LinkedHashMap<>(device);
    }

    /** Every request so far: "METHOD path?query", plus " " + body for POST form bodies. */
    public List<String> requests() {
        synchronized (requests) {
            return List.copyOf(requests);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        StandInServer server = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("stand-in server on " + server.baseUrl());
        System.out.println("panel_url=" + server.panelUrl());
        new CountDownLatch(1).await();
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String rawQuery = ex.getRequestURI().getRawQuery();
            byte[] raw = ex.getRequestBody().readAllBytes();
            String body = new String(raw, StandardCharsets.UTF_8);
            String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            boolean formBody = method.equals("POST") && contentType.contains("application/x-www-form-urlencoded");

            String line = method + " " + ex.getRequestURI().getRawPath() + (rawQuery != null ? "?" + rawQuery : "");
            if (formBody && !body.isEmpty()) line += " " + body;
            synchronized (requests) {
                requests.add(line);
            }

            Map<String, String> params = new LinkedHashMap<>();
            parseForm(rawQuery, params);
            if (formBody) parseForm(body, params);

            Reply reply;
            try {
                reply = profiles.route(ex.getRequestURI().getPath(), params, contentType, raw);
                if (reply == null) reply = route(ex.getRequestURI().getPath(), params);
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply = Reply.json(500, Util.obj("status", "error", "message", String.valueOf(e)));
            }
            ex.getResponseHeaders().set("Content-Type", reply.contentType());
            boolean head = method.equals("HEAD");
            ex.sendResponseHeaders(reply.status(), head ? -1 : reply.body().length);
            if (!head) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(reply.body());
                }
            }
        } finally {
            ex.close();
        }
    }

    private static void parseForm(String encoded, Map<String, String> into) {
        if (encoded == null || encoded.isEmpty()) return;
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private Reply route(String path, Map<String, String> params) {
        if (path.equals("/panel/api/users") || path.equals("/panel/api/users/")) {
            return Reply.json(200, panelUsers(params));
        }
        if (path.equals("/panel/api/heartbeat")) {
            return Reply.json(200, Util.obj());
        }
        Reply event = events.route(path, params);
        if (event != null) return event;
        Reply retroAccess = retro.route(path, params);
        if (retroAccess != null) return retroAccess;
        if (path.equals("/panel/logo.php")) {
            return new Reply(200, "image/png", Util.png("logo", 40, 60));
        }
        if (path.startsWith("/panel/") && path.endsWith(".png") && path.indexOf('/', "/panel/".length()) < 0) {
            return new Reply(200, "image/png", Util.png(path.substring("/panel/".length()), 40, 60));
        }
        if (path.equals("/player_api.php")) {
            return xtream.playerApi(params);
        }
        if (path.startsWith("/live/") || path.startsWith("/movie/") || path.startsWith("/series/")) {
            return xtream.stream(path);
        }
        if (path.startsWith("/tmdb/")) {
            return tmdb.answer(path.substring("/tmdb".length()), params);
        }
        if (path.startsWith("/images/") && path.endsWith(".png") && path.length() > "/images/.png".length()) {
            String name = path.substring("/images/".length(), path.length() - ".png".length());
            return new Reply(200, "image/png", Util.png(name, 40, 60));
        }
        Reply sportsApi = sports.route(path);
        if (sportsApi != null) return sportsApi;
        Reply playlist = playlists.route(path);
        if (playlist != null) return playlist;
        return Reply.notFound();
    }

    /** A data value with {self} replaced by this server's base URL. */
    String value(Map<String, String> row, String column) {
        String v = row.get(column);
        return v == null ? "" : v.replace("{self}", baseUrl());
    }

    static String normaliseMac(String mac) {
        String m = mac == null ? "" : mac.strip().toUpperCase().replace('-', ':');
        if (m.matches("[0-9A-F]{12}")) m = m.replaceAll("(..)(?!$)", "$1:");
        return m;
    }

    // ---------------------------------------------------------------- panel

    private synchronized Map<String, Object> panelUsers(Map<String, String> p) {
        String mac = normaliseMac(p.get("mac"));
        return switch (p.getOrDefault("api_action", "")) {
            case "mac_lookup" -> macLookup(mac);
            case "pairing_create" -> pairingCreate(mac);
            case "pairing_status" -> pairingStatus(mac, p.getOrDefault("code", "").strip());
            case "clear_mac_credentials" -> clearCredentials(mac);
            default -> Util.obj("status", "error", "message", "unknown action");
        };
    }

    private boolean hasCredentials(Map<String, String> device) {
        return !value(device, "username").isBlank() && !value(device, "password").isBlank();
    }

    private Map<String, Object> macLookup(String mac) {
        Map<String, String> device = devices.get(mac);
        if (device == null) {
            return Util.obj("status", "not_registered", "mac_registered", false, "mac_has_credentials", false,
                    "logout", false, "message", "Dispositivo não cadastrado no painel");
        }
        String status = value(device, "status");
        boolean credentials = hasCredentials(device);
        Map<String, Object> out = Util.obj(
                "status", status.equals("active") ? "ok" : status,
                "mac", mac,
                "mac_registered", true,
                "mac_pending", status.equals("waiting"),
                "mac_has_credentials", credentials,
                "blocked", status.equals("blocked"),
                "block_reason", value(device, "block_reason"),
                "message", value(device, "message"),
                "logout", false,
                "force_login", false);
        out.putAll(events.blockScreen(mac));
        if (!credentials) return out;

        String username = value(device, "username");
        String password = value(device, "password");
        String dns = value(device, "dns");
        out.put("dns", dns);
        out.put("username", username);
        out.put("password", password);
        out.put("vencimento", value(device, "vencimento"));
        out.put("nome_cliente", value(device, "nome_cliente"));
        out.put("whatsapp", value(device, "whatsapp"));
        out.put("session_token", "tok-" + Util.hex(mac, 12));
        out.put("credentials_signature", Util.hex(username + "|" + password + "|" + dns, 16));

        List<Object> list = new ArrayList<>();
        for (Map<String, String> s : servers) {
            if (!normaliseMac(s.get("mac")).equals(mac)) continue;
            String active = value(s, "active");
            list.add(Util.obj("id", value(s, "id"), "name", value(s, "name"), "dns", value(s, "dns"),
                    "username", value(s, "username"), "password", value(s, "password"),
                    "active", active.equals("1") || active.equalsIgnoreCase("true")));
        }
        if (list.isEmpty()) {
            list.add(Util.obj("id", "main", "name", "Servidor principal", "dns", dns,
                    "username", username, "password", password, "active", true));
        }
        out.put("servers", list);
        return out;
    }

    private Map<String, Object> pairingCreate(String mac) {
        String code = String.format("%06d", Long.parseLong(Util.hex("pairing|" + mac, 4), 16) % 1_000_000);
        pairingCodes.put(mac, code);
        pairingCreatedAt.put(mac, System.currentTimeMillis());
        return Util.obj("status", "pending", "code", code, "expires_in", 600, "claimed", false,
                "message", "Digite o código no painel");
    }

    private Map<String, Object> pairingStatus(String mac, String code) {
        String expected = pairingCodes.get(mac);
        if (expected == null || !expected.equals(code)) {
            return Util.obj("status", "invalid", "code", code, "expires_in", 0, "claimed", false,
                    "message", "Código inválido");
        }
        long elapsed = (System.currentTimeMillis() - pairingCreatedAt.get(mac)) / 1000;
        long expiresIn = Math.max(0, 600 - elapsed);
        Map<String, String> device = devices.get(mac);
        boolean claimed = device != null && value(device, "status").equals("active") && hasCredentials(device);
        return Util.obj("status", claimed ? "claimed" : "pending", "code", code, "expires_in", expiresIn,
                "claimed", claimed, "message", claimed ? "Dispositivo ativado" : "Digite o código no painel");
    }

    private Map<String, Object> clearCredentials(String mac) {
        Map<String, String> device = devices.get(mac);
        if (device != null) {
            device.put("status", "waiting");
            device.put("username", "");
            device.put("password", "");
        }
        return Util.obj("status", "ok");
    }
}
