// Stand-in for the public playlists of the guest mode (an outside server that can't be had):
// answers the routes the app calls, computed from the request and the data files in stubs/data.
// This file: /iptv/<folder>/<name>.m3u from stubs/data/iptv_<name>.m3u with {self} replaced, and the
// streams those playlists name (/public/<name>.ts).
package standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

final class Playlists {
    private final StandInServer server;
    private final Path dataDir;

    Playlists(StandInServer server, Path dataDir) {
        this.server = server;
        this.dataDir = dataDir;
    }

    /** The answer for a playlist or public stream path, or null when the path is not one. */
    StandInServer.Reply route(String path) {
        if (path.startsWith("/iptv/") && path.endsWith(".m3u")) {
            String body = playlist("iptv_" + path.substring(path.lastIndexOf('/') + 1));
            return body == null ? StandInServer.Reply.notFound()
                    : new StandInServer.Reply(200, "audio/x-mpegurl", body.getBytes(StandardCharsets.UTF_8));
        }
        if (path.startsWith("/public/") && path.endsWith(".ts")) {
            String url = server.baseUrl() + path;
            boolean named = playlistFiles().anyMatch(name -> playlist(name).lines().anyMatch(url::equals));
            return named ? new StandInServer.Reply(200, "video/mp2t", Util.media(path.substring(1), true))
                    : StandInServer.Reply.notFound();
        }
        return null;
    }

    private Stream<String> playlistFiles() {
        try (Stream<Path> files = Files.list(dataDir)) {
            return files.map(file -> file.getFileName().toString())
                    .filter(name -> name.startsWith("iptv_") && name.endsWith(".m3u")).toList().stream();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A playlist file's text with {self} replaced, or null when there is no such file. */
    private String playlist(String fileName) {
        Path file = dataDir.resolve(fileName);
        if (!Files.isRegularFile(file)) return null;
        try {
            return Files.readString(file, StandardCharsets.UTF_8).replace("{self}", server.baseUrl());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
