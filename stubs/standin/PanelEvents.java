// Stand-in for the reseller panel and the user's Xtream server (outside servers that can't be had):
// answers the routes the app calls, computed from the request and the data files in stubs/data.
// This file: the panel's events for a logged-in device - general config, per-MAC message and its
// acknowledgement, realtime check, access rules, subscription expiry, the stream address for series
// episodes (dns), and the block screen texts that mac_lookup carries.
package standin;

import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class PanelEvents {
    private final StandInServer server;
    private final List<Map<String, String>> config;
    private final List<Map<String, String>> messages;
    private final List<Map<String, String>> rules;
    private final List<Map<String, String>> blocks;
    private final Set<String> acknowledged = new HashSet<>();

    PanelEvents(StandInServer server, Path dataDir) {
        this.server = server;
        config = Util.readTsv(dataDir.resolve("general_config.tsv"));
        messages = Util.readTsv(dataDir.resolve("messages.tsv"));
        rules = Util.readTsv(dataDir.resolve("access_rules.tsv"));
        blocks = Util.readTsv(dataDir.resolve("blocks.tsv"));
    }

    /** The answer for a panel route, or null when the path is none of these. */
    StandInServer.Reply route(String path, Map<String, String> p) {
        String mac = StandInServer.normaliseMac(p.get("mac"));
        Map<String, Object> answer = switch (path) {
            case "/panel/api/general_config", "/panel/api/get_config" -> generalConfig();
            case "/panel/api/mac_message" -> message(mac);
            case "/panel/api/mac_message_ack" -> acknowledge(mac, p.getOrDefault("message_token", ""));
            case "/panel/api/realtime_check" -> realtimeCheck(mac);
            case "/panel/api/access_rules" -> accessRules(mac);
            case "/panel/api/subscription" -> subscription(mac);
            case "/panel/api/dns" -> dns(mac);
            default -> null;
        };
        return answer == null ? null : StandInServer.Reply.json(200, answer);
    }

    private static Map<String, String> row(List<Map<String, String>> rows, String mac) {
        for (Map<String, String> r : rows) {
            if (StandInServer.normaliseMac(r.get("mac")).equals(mac)) return r;
        }
        return null;
    }

    private Map<String, Object> generalConfig() {
        Map<String, Object> out = Util.obj("status", "ok");
        for (Map<String, String> r : config) out.put(r.get("key"), server.value(r, "value"));
        return out;
    }

    private synchronized Map<String, Object> message(String mac) {
        Map<String, String> m = row(messages, mac);
        if (m == null || acknowledged.contains(mac + "|" + m.get("message_token"))) {
            return Util.obj("status", "ok", "show_message", false);
        }
        return Util.obj("status", "ok", "show_message", true, "message_id", m.get("message_id"),
                "message_token", m.get("message_token"), "title", m.get("title"), "message", m.get("message"),
                "image_url", server.value(m, "image_url"),
                "auto_close_seconds", Integer.parseInt(m.get("auto_close_seconds")));
    }

    private synchronized Map<String, Object> acknowledge(String mac, String token) {
        acknowledged.add(mac + "|" + token);
        return Util.obj("status", "ok");
    }

    /** Block screen texts for mac_lookup: a device listed in blocks.tsv is blocked with them. */
    Map<String, Object> blockScreen(String mac) {
        Map<String, String> b = row(blocks, mac);
        Map<String, Object> out = new LinkedHashMap<>();
        if (b == null) return out;
        out.put("blocked", true);
        for (String column : b.keySet()) {
            if (!column.equals("mac") && !b.get(column).isEmpty()) out.put(column, server.value(b, column));
        }
        return out;
    }

    private long rulesUpdatedAt(String mac) {
        Map<String, String> r = row(rules, mac);
        return r == null ? 0L : Long.parseLong(r.get("rules_updated_at"));
    }

    private Map<String, Object> realtimeCheck(String mac) {
        Map<String, String> device = server.device(mac);
        if (device == null) return Util.obj("status", "not_registered");
        return Util.obj("status", "ok", "blocked", server.value(device, "status").equals("blocked"),
                "rules_updated_at", rulesUpdatedAt(mac));
    }

    private Map<String, Object> accessRules(String mac) {
        Map<String, Object> out = Util.obj("status", "ok", "rules_updated_at", rulesUpdatedAt(mac));
        Map<String, String> r = row(rules, mac);
        if (r == null) return out;
        for (String column : r.keySet()) {
            if (column.startsWith("allow_")) out.put(column, Boolean.parseBoolean(r.get(column)));
        }
        return out;
    }

    /** The account's expiry as epoch seconds: the end of the vencimento day (UTC). */
    private Map<String, Object> subscription(String mac) {
        Map<String, String> device = server.device(mac);
        if (device == null) return Util.obj("status", "not_registered");
        String due = server.value(device, "vencimento");
        if (due.isEmpty()) return Util.obj("status", server.value(device, "status"));
        long expiresAt = LocalDate.parse(due).plusDays(1).atStartOfDay().toEpochSecond(ZoneOffset.UTC) - 1;
        return Util.obj("status", "ok", "vencimento", expiresAt);
    }

    /** The stream host the panel assigns the device: its dns, or ok false for an unknown device or one without. */
    private Map<String, Object> dns(String mac) {
        Map<String, String> device = server.device(mac);
        String dns = device == null ? "" : server.value(device, "dns");
        return dns.isEmpty() ? Util.obj("ok", false) : Util.obj("ok", true, "dns", dns);
    }
}
