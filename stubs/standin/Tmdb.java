// Stand-in for the reseller panel and the user's Xtream server (outside servers that can't be had):
// answers the routes the app calls, computed from the request and the data files in stubs/data.
// This file: the movie metadata service (TMDB) - /3/search/movie, /3/movie/<id> and the backdrop
// pictures under /t/p/<size>/, from stubs/data/tmdb_movies.tsv. Any api_key is accepted.
package standin;

import java.nio.file.Path;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Tmdb {
    private final List<Map<String, String>> movies;

    Tmdb(Path dataDir) {
        movies = Util.readTsv(dataDir.resolve("tmdb_movies.tsv"));
    }

    /** path is the part after the /tmdb prefix. */
    StandInServer.Reply answer(String path, Map<String, String> params) {
        if (path.equals("/3/search/movie")) {
            return StandInServer.Reply.json(200, search(params.getOrDefault("query", "")));
        }
        if (path.startsWith("/3/movie/")) {
            Map<String, String> movie = byId(path.substring("/3/movie/".length()));
            return movie == null ? notFound() : StandInServer.Reply.json(200, details(movie));
        }
        if (path.startsWith("/t/p/")) {
            String file = path.substring(path.lastIndexOf('/'));
            boolean known = movies.stream().anyMatch(m -> m.get("backdrop_path").equals(file));
            return known ? new StandInServer.Reply(200, "image/png", Util.png(file, 64, 36)) : notFound();
        }
        return notFound();
    }

    private static StandInServer.Reply notFound() {
        return StandInServer.Reply.json(404, Util.obj("success", false, "status_code", 34,
                "status_message", "The resource you requested could not be found."));
    }

    private Map<String, String> byId(String id) {
        return movies.stream().filter(m -> m.get("id").equals(id)).findFirst().orElse(null);
    }

    /** Lower case, no accents, words of letters and digits. */
    private static List<String> words(String text) {
        String plain = Normalizer.normalize(text.toLowerCase(Locale.ROOT), Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").replaceAll("[^a-z0-9]+", " ").strip();
        return plain.isEmpty() ? List.of() : Arrays.asList(plain.split(" "));
    }

    /** Titles holding every word of the query, newest first. */
    private Map<String, Object> search(String query) {
        List<String> wanted = words(query);
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> m : movies) {
            if (!wanted.isEmpty() && words(m.get("title")).containsAll(wanted)) found.add(m);
        }
        found.sort(Comparator.comparing((Map<String, String> m) -> m.get("release_date")).reversed());
        List<Object> results = new ArrayList<>();
        for (Map<String, String> m : found) {
            results.add(Util.obj("id", Long.parseLong(m.get("id")), "title", m.get("title"),
                    "original_title", m.get("title"), "overview", m.get("overview"),
                    "release_date", m.get("release_date"), "vote_average", Double.parseDouble(m.get("vote_average")),
                    "backdrop_path", m.get("backdrop_path")));
        }
        return Util.obj("page", 1, "results", results, "total_pages", 1, "total_results", results.size());
    }

    private Map<String, Object> details(Map<String, String> m) {
        List<Object> genres = new ArrayList<>();
        for (String name : m.get("genres").split("\\|")) {
            if (!name.isBlank()) genres.add(Util.obj("id", genres.size() + 1, "name", name));
        }
        return Util.obj("id", Long.parseLong(m.get("id")), "title", m.get("title"),
                "original_title", m.get("title"), "overview", m.get("overview"),
                "release_date", m.get("release_date"), "runtime", Integer.parseInt(m.get("runtime")),
                "vote_average", Double.parseDouble(m.get("vote_average")), "genres", genres,
                "backdrop_path", m.get("backdrop_path"));
    }
}
