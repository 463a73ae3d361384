// Stand-in for the reseller panel and the user's Xtream server (outside servers that can't be had):
// answers the routes the app calls, computed from the request and the data files in stubs/data.
// This file: the Xtream side - /player_api.php actions and /live, /movie, /series stream files.
package standin;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Answers Xtream-style player_api actions and stream-file requests from the server's loaded
 * tables. playerApi matches the username and password against the accounts, then switches on the
 * action to build JSON from the category, live, movie, series, episode and EPG rows. stream checks
 * the same credentials inside the path and returns generated media for a known id. Unlike a real
 * Xtream server, the data never changes, "added" and "last_modified" times are a fixed base plus
 * the row's id, and every episode lasts exactly 1500 seconds.
 */
final class Xtream {
    private static final long ADDED_BASE = 1_700_000_000L;
    /** Every episode's length, as get_series_info gives it and its file's header says. */
    private static final int EPISODE_SECONDS = 1500;

    private final StandInServer server;

    Xtream(StandInServer server) {
        this.server = server;
    }

    private Map<String, String> account(String username, String password) {
        if (username == null || password == null) return null;
        for (Map<String, String> a : server.accounts) {
            if (a.get("username").equals(username) && a.get("password").equals(password)) return a;
        }
        return null;
    }

    private static StandInServer.Reply unauthorized() {
        return StandInServer.Reply.json(401, Util.obj("user_info", Util.obj("auth", 0)));
    }

    StandInServer.Reply playerApi(Map<String, String> p) {
        Map<String, String> account = account(p.get("username"), p.get("password"));
        if (account == null) return unauthorized();
        String action = p.getOrDefault("action", "");
        String category = p.getOrDefault("category_id", "").strip();
        Object answer = switch (action) {
            case "" -> login(account);
            case "get_live_categories" -> categories("live");
            case "get_vod_categories" -> categories("vod");
            case "get_series_categories" -> categories("series");
            case "get_live_streams" -> liveStreams(category);
            case "get_vod_streams" -> vodStreams(category);
            case "get_series" -> seriesList(category);
            case "get_series_info" -> seriesInfo(p.getOrDefault("series_id", "").strip());
            // get_short_epg ignores any limit parameter and lists every EPG row for the stream,
            // whereas a real Xtream server caps the listing at the requested limit.
            case "get_short_epg" -> shortEpg(p.getOrDefault("stream_id", "").strip());
            default -> List.of();
        };
        return StandInServer.Reply.json(200, answer);
    }

    private Object login(Map<String, String> a) {
        long now = System.currentTimeMillis() / 1000;
        // active_cons and is_trial are always "0" for every account here, whereas a real Xtream
        // panel reports the account's current open connections and trial flag.
        return Util.obj(
                "user_info", Util.obj(
                        "username", a.get("username"),
                        "password", a.get("password"),
                        "message", "",
                        "auth", 1,
                        "status", a.get("status"),
                        "exp_date", a.get("exp_date"),
                        "is_trial", "0",
                        "active_cons", "0",
                        "created_at", String.valueOf(ADDED_BASE),
                        "max_connections", a.get("max_connections"),
                        "allowed_output_formats", List.of("m3u8", "ts")),
                "server_info", Util.obj(
                        "url", "127.0.0.1",
                        "port", String.valueOf(server.port()),
                        "https_port", "",
                        "server_protocol", "http",
                        "rtmp_port", "",
                        "timezone", "America/Sao_Paulo",
                        "timestamp_now", now));
    }

    private List<Object> categories(String kind) {
        List<Object> out = new ArrayList<>();
        for (Map<String, String> c : server.categories) {
            if (!c.get("kind").equals(kind)) continue;
            out.add(Util.obj("category_id", c.get("category_id"), "category_name", c.get("category_name"),
                    "parent_id", 0));
        }
        return out;
    }

    private static boolean inCategory(Map<String, String> row, String category) {
        return category.isEmpty() || row.get("category_id").equals(category);
    }

    private String image(String kind, String id) {
        return server.baseUrl() + "/images/" + kind + "-" + id + ".png";
    }

    private static double rating(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double fiveBased(String rating) {
        return Math.round(rating(rating) / 2 * 100) / 100.0;
    }

    private List<Object> liveStreams(String category) {
        List<Object> out = new ArrayList<>();
        for (Map<String, String> s : server.live) {
            if (!inCategory(s, category)) continue;
            long id = Long.parseLong(s.get("stream_id"));
            out.add(Util.obj("num", out.size() + 1, "name", server.value(s, "name"), "stream_type", "live",
                    "stream_id", id, "stream_icon", image("live", s.get("stream_id")),
                    "epg_channel_id", server.value(s, "epg_channel_id"), "added", String.valueOf(ADDED_BASE + id),
                    "category_id", s.get("category_id"), "tv_archive", 0, "direct_source", ""));
        }
        return out;
    }

    private List<Object> vodStreams(String category) {
        List<Object> out = new ArrayList<>();
        for (Map<String, String> m : server.movies) {
            if (!inCategory(m, category)) continue;
            long id = Long.parseLong(m.get("stream_id"));
            out.add(Util.obj("num", out.size() + 1, "name", server.value(m, "name"), "title", server.value(m, "name"),
                    "stream_type", "movie", "stream_id", id, "stream_icon", image("movie", m.get("stream_id")),
                    "rating", m.get("rating"), "rating_5based", fiveBased(m.get("rating")),
                    "added", String.valueOf(ADDED_BASE + id), "category_id", m.get("category_id"),
                    "container_extension", m.get("container_extension"), "direct_source", ""));
        }
        return out;
    }

    private Map<String, Object> seriesEntry(Map<String, String> s, int num) {
        long id = Long.parseLong(s.get("series_id"));
        return Util.obj("num", num, "name", server.value(s, "name"), "series_id", id,
                "cover", image("series", s.get("series_id")), "plot", server.value(s, "plot"), "genre", "",
                "releaseDate", s.get("year") + "-01-01", "last_modified", String.valueOf(ADDED_BASE + id),
                "rating", s.get("rating"), "rating_5based", fiveBased(s.get("rating")),
                "backdrop_path", List.of(), "category_id", s.get("category_id"));
    }

    private List<Object> seriesList(String category) {
        List<Object> out = new ArrayList<>();
        for (Map<String, String> s : server.series) {
            if (inCategory(s, category)) out.add(seriesEntry(s, out.size() + 1));
        }
        return out;
    }

    private Object seriesInfo(String seriesId) {
        Map<String, String> show = null;
        for (Map<String, String> s : server.series) {
            if (s.get("series_id").equals(seriesId)) show = s;
        }
        if (show == null) return Util.obj("seasons", List.of(), "info", Map.of(), "episodes", Map.of());

        Map<Integer, List<Object>> bySeason = new TreeMap<>();
        for (Map<String, String> e : server.episodes) {
            if (!e.get("series_id").equals(seriesId)) continue;
            int season = Integer.parseInt(e.get("season"));
            bySeason.computeIfAbsent(season, k -> new ArrayList<>()).add(Util.obj(
                    "id", e.get("id"), "episode_num", Integer.parseInt(e.get("episode")),
                    "title", server.value(e, "title"), "container_extension", e.get("container_extension"),
                    "season", season, "direct_source", "",
                    "info", Util.obj("movie_image", image("episode", e.get("id")), "duration_secs", EPISODE_SECONDS,
                            "duration", "00:25:00")));
        }
        List<Object> seasons = new ArrayList<>();
        Map<String, Object> episodes = new LinkedHashMap<>();
        for (Map.Entry<Integer, List<Object>> entry : bySeason.entrySet()) {
            int n = entry.getKey();
            seasons.add(Util.obj("season_number", n, "name", "Temporada " + n, "episode_count", entry.getValue().size(),
                    "cover", image("series", seriesId)));
            episodes.put(String.valueOf(n), entry.getValue());
        }
        Map<String, Object> entry = seriesEntry(show, 1);
        Map<String, Object> info = Util.obj("name", entry.get("name"), "cover", entry.get("cover"),
                "plot", entry.get("plot"), "genre", "", "releaseDate", entry.get("releaseDate"),
                "rating", entry.get("rating"), "rating_5based", entry.get("rating_5based"),
                "category_id", entry.get("category_id"));
        return Util.obj("seasons", seasons, "info", info, "episodes", episodes);
    }

    private static final DateTimeFormatter EPG_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** The stream's programmes from epg.tsv in the file's order; their minutes count from the current hour. */
    private Object shortEpg(String streamId) {
        // Programme times are offsets in minutes from the start of the current UTC hour, so the
        // schedule shifts with the clock instead of holding fixed broadcast times.
        long hour = System.currentTimeMillis() / 3_600_000L * 3600L;
        String channel = server.live.stream().filter(s -> s.get("stream_id").equals(streamId))
                .map(s -> s.get("epg_channel_id")).findFirst().orElse("");
        List<Object> out = new ArrayList<>();
        for (Map<String, String> e : server.epg) {
            if (!e.get("stream_id").equals(streamId)) continue;
            long start = hour + 60 * Long.parseLong(e.get("start_min"));
            long stop = hour + 60 * Long.parseLong(e.get("stop_min"));
            out.add(Util.obj("id", String.valueOf(out.size() + 1), "epg_id", streamId, "title", base64(e.get("title")),
                    "lang", "pt", "start", EPG_TIME.format(Instant.ofEpochSecond(start)),
                    "end", EPG_TIME.format(Instant.ofEpochSecond(stop)), "description", base64(e.get("description")),
                    "channel_id", channel, "start_timestamp", String.valueOf(start), "stop_timestamp", String.valueOf(stop)));
        }
        return Util.obj("epg_listings", out);
    }

    /** /live|movie|series/<user>/<pass>/<id>.<ext> */
    StandInServer.Reply stream(String path) {
        String[] parts = path.substring(1).split("/");
        if (parts.length != 4) return StandInServer.Reply.notFound();
        String kind = parts[0];
        if (account(parts[1], parts[2]) == null) return unauthorized();
        String file = parts[3];
        int dot = file.lastIndexOf('.');
        String id = dot < 0 ? file : file.substring(0, dot);

        List<Map<String, String>> table = switch (kind) {
            case "live" -> server.live;
            case "movie" -> server.movies;
            default -> server.episodes;
        };
        String idColumn = kind.equals("series") ? "id" : "stream_id";
        boolean known = table.stream().anyMatch(row -> row.get(idColumn).equals(id));
        if (!known) return StandInServer.Reply.notFound();

        boolean live = kind.equals("live");
        if (kind.equals("series")) return new StandInServer.Reply(200, "video/mp4", Util.mp4(kind + "/" + id, EPISODE_SECONDS));
        return new StandInServer.Reply(200, live ? "video/mp2t" : "video/mp4", Util.media(kind + "/" + id, live));
    }
}
