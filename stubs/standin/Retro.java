// Stand-in for the reseller panel (an outside server that can't be had): answers the routes the app
// calls, computed from the request and the data files in stubs/data.
// This file: the retro games area's access (emuladores_config) per device type, from retro_access.tsv.
package standin;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

final class Retro {
    private final List<Map<String, String>> access;

    Retro(Path dataDir) {
        access = Util.readTsv(dataDir.resolve("retro_access.tsv"));
    }

    /** The answer for the retro area's route, or null when the path is another one. */
    StandInServer.Reply route(String path, Map<String, String> p) {
        if (!path.equals("/panel/api/emuladores_config")) return null;
        for (Map<String, String> row : access) {
            if (row.get("device_type").equals(p.getOrDefault("device_type", ""))) {
                return StandInServer.Reply.json(200, Util.obj("status", "ok",
                        "blocked", Boolean.parseBoolean(row.get("blocked")),
                        "enabled", Integer.parseInt(row.get("enabled")), "message", row.get("message")));
            }
        }
        return StandInServer.Reply.notFound();
    }
}
