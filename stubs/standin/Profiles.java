// Stand-in for the reseller panel and the user's Xtream server (outside servers that can't be had):
// answers the routes the app calls, computed from the request and the data files in stubs/data.
// This file: the panel routes of the settings screen - /panel/api/get_profile and update_profile
// (name and WhatsApp kept on the device, the photo kept per MAC), the stored photo, and the app theme.
package standin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Profiles {
    private static final String PHOTO_PATH = "/panel/profile_image/";

    private final StandInServer server;
    private final List<Map<String, String>> theme;
    private final Map<String, byte[]> photos = new HashMap<>();
    private final Map<String, Long> updatedAt = new HashMap<>();

    Profiles(StandInServer server, Path dataDir) {
        this.server = server;
        this.theme = Util.readTsv(dataDir.resolve("theme.tsv"));
    }

    /** The answer for one of this file's paths, or null for any other path. */
    synchronized StandInServer.Reply route(String path, Map<String, String> params, String contentType, byte[] body) {
        switch (path) {
            case "/panel/api/get_profile":
                return profile(StandInServer.normaliseMac(params.get("mac")));
            case "/panel/api/update_profile":
                return update(multipart(contentType, body));
            case "/panel/api/app_theme":
                return StandInServer.Reply.json(200, new LinkedHashMap<String, Object>(theme.get(0)));
            default:
                if (path.startsWith(PHOTO_PATH) && path.endsWith(".jpg")) {
                    byte[] photo = photos.get(path.substring(PHOTO_PATH.length(), path.length() - ".jpg".length()));
                    return photo == null ? StandInServer.Reply.notFound() : new StandInServer.Reply(200, "image/jpeg", photo);
                }
                return null;
        }
    }

    private static String key(String mac) {
        return mac.replace(":", "").toLowerCase();
    }

    private StandInServer.Reply profile(String mac) {
        Map<String, String> device = server.device(mac);
        if (device == null) {
            return StandInServer.Reply.json(404, Util.obj("status", "error", "msg", "Dispositivo não cadastrado"));
        }
        String key = key(mac);
        long version = updatedAt.getOrDefault(key, 0L);
        String imageUrl = photos.containsKey(key) ? server.baseUrl() + PHOTO_PATH + key + ".jpg?v=" + version : "";
        return StandInServer.Reply.json(200, Util.obj("status", "ok", "data", Util.obj(
                "nome_cliente", server.value(device, "nome_cliente"),
                "whatsapp", server.value(device, "whatsapp"),
                "profile_image_url", imageUrl,
                "profile_updated_at", version)));
    }

    private StandInServer.Reply update(Map<String, Object> form) {
        String mac = StandInServer.normaliseMac((String) form.get("mac"));
        if (server.device(mac) == null) return profile(mac);
        if (form.get("nome_cliente") instanceof String name) server.setDevice(mac, "nome_cliente", name);
        if (form.get("whatsapp") instanceof String whatsapp) server.setDevice(mac, "whatsapp", whatsapp);
        String key = key(mac);
        if ("1".equals(form.get("delete_profile_image"))) photos.remove(key);
        if (form.get("profile_image") instanceof byte[] photo) photos.put(key, photo);
        updatedAt.put(key, System.currentTimeMillis());
        return profile(mac);
    }

    /** A multipart/form-data body: text parts as String, file parts as byte[]. */
    private static Map<String, Object> multipart(String contentType, byte[] body) {
        Map<String, Object> parts = new HashMap<>();
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
        if (!boundary.find()) return parts;
        // ISO-8859-1 maps each byte to one char, so file bytes survive the split unchanged.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote("--" + boundary.group(1)))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (headerEnd < 0 || !name.find() || name.start() > headerEnd) continue;
            byte[] content = part.substring(headerEnd + 4, Math.max(headerEnd + 4, part.length() - 2))
                    .getBytes(StandardCharsets.ISO_8859_1);
            boolean file = part.substring(0, headerEnd).contains("filename=");
            parts.put(name.group(1), file ? content : new String(content, StandardCharsets.UTF_8));
        }
        return parts;
    }
}
