// Stand-in for the sports API (an outside server that can't be had): answers the routes the app
// calls, computed from the request and the data files in stubs/data.
// This file: today's football games (/jogos, /jogos-hoje) from sports_games.tsv, and the UFC,
// basketball and Formula 1 highlights from sports_events.tsv. Days are offsets from today
// (Brasília time), so the answers never age.
package standin;

import java.nio.file.Path;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Sports {
    private static final ZoneId BRASILIA = ZoneId.of("America/Sao_Paulo");

    private final List<Map<String, String>> games;
    private final List<Map<String, String>> events;

    Sports(Path dataDir) {
        games = Util.readTsv(dataDir.resolve("sports_games.tsv"));
        events = Util.readTsv(dataDir.resolve("sports_events.tsv"));
    }

    /** The answer for a sports path, or null when the path is not the sports API's. */
    StandInServer.Reply route(String path) {
        Object answer = switch (path) {
            case "/jogos", "/jogos-hoje" -> Util.obj("jogos", todaysGames());
            case "/ufc-eventos", "/ufc" -> Util.obj("eventos", ufcEvents());
            case "/basquete", "/nba", "/basketball" -> basketball();
            case "/formula1/proximo", "/formula1/proximo-gp", "/f1/proximo" -> Util.obj("proximo_gp", nextGrandPrix());
            case "/formula1", "/formula1/calendario", "/formula1/gps" -> {
                Map<String, Object> next = nextGrandPrix();
                yield Util.obj("gps", next == null ? List.of() : List.of(next));
            }
            default -> null;
        };
        return answer == null ? null : StandInServer.Reply.json(200, answer);
    }

    private static LocalDate today() {
        return LocalDate.now(BRASILIA);
    }

    private static ZonedDateTime at(Map<String, String> row) {
        LocalDate day = today().plusDays(Long.parseLong(row.getOrDefault("day", "0")));
        return ZonedDateTime.of(day, LocalTime.parse(row.get("time")), BRASILIA);
    }

    /** A relative picture address the stand-in serves (/images/<slug>.png). */
    private static String image(String name) {
        String plain = Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        return "/images/" + plain.toLowerCase().replaceAll("[^a-z0-9]+", "-") + ".png";
    }

    private List<Object> todaysGames() {
        String date = today().format(DateTimeFormatter.ofPattern("dd/MM"));
        List<Object> out = new ArrayList<>();
        for (Map<String, String> g : games) {
            out.add(Util.obj("liga", g.get("league"), "data", date, "hora", g.get("time"),
                    "time_casa", g.get("home"), "logo_casa", image(g.get("home")),
                    "time_fora", g.get("away"), "logo_fora", image(g.get("away")),
                    "canal", g.get("channel"), "start_at_ms", at(g).toInstant().toEpochMilli()));
        }
        return out;
    }

    /** Rows of one sport from now on, in time order. */
    private List<Map<String, String>> coming(String sport) {
        ZonedDateTime now = ZonedDateTime.now(BRASILIA);
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> e : events) {
            if (e.get("sport").equals(sport) && !at(e).isBefore(now)) out.add(e);
        }
        out.sort((a, b) -> at(a).compareTo(at(b)));
        return out;
    }

    private List<Object> ufcEvents() {
        List<Object> out = new ArrayList<>();
        Map<String, List<Object>> cards = new LinkedHashMap<>();
        for (Map<String, String> fight : coming("ufc")) {
            List<Object> card = cards.get(fight.get("event"));
            if (card == null) {
                card = new ArrayList<>();
                cards.put(fight.get("event"), card);
                out.add(Util.obj("evento", fight.get("event"), "data", at(fight).toLocalDate().toString(),
                        "hora", fight.get("time"), "local", fight.get("place"), "canal", fight.get("channel"),
                        "lutas", card));
            }
            card.add(Util.obj(
                    "vermelho", Util.obj("nome", fight.get("first"), "foto", image(fight.get("first"))),
                    "azul", Util.obj("nome", fight.get("second"), "foto", image(fight.get("second")))));
        }
        return out;
    }

    private Map<String, Object> basketball() {
        List<Object> list = new ArrayList<>();
        String league = "";
        for (Map<String, String> g : coming("basketball")) {
            league = g.get("event");
            list.add(Util.obj("time_casa", g.get("first"), "logo_casa", image(g.get("first")),
                    "time_fora", g.get("second"), "logo_fora", image(g.get("second")),
                    "data", at(g).toLocalDate().toString(), "hora", g.get("time")));
        }
        return Util.obj("liga", league, "total", list.size(), "jogos", list);
    }

    /** The first grand prix with a session still to come, with all its sessions. */
    private Map<String, Object> nextGrandPrix() {
        List<Map<String, String>> coming = coming("formula1");
        if (coming.isEmpty()) return null;
        String name = coming.get(0).get("event");
        ZonedDateTime now = ZonedDateTime.now(BRASILIA);
        List<Object> sessions = new ArrayList<>();
        Map<String, String> race = null;
        for (Map<String, String> s : events) {
            if (!s.get("sport").equals("formula1") || !s.get("event").equals(name)) continue;
            race = s;
            sessions.add(Util.obj("nome", s.get("first"), "data", at(s).toLocalDate().toString(),
                    "hora_brasilia", s.get("time"), "status", at(s).isBefore(now) ? "encerrado" : "agendado"));
        }
        return Util.obj("nome", name, "data_corrida", at(race).toLocalDate().toString(),
                "hora_brasilia", race.get("time"), "sessoes", sessions);
    }
}
