/*
 * Immutable value object for one scheduled sports match: league, date and time text, both teams
 * with their logos, the channel and its logo, a start timestamp, status, minute and score.
 * Equality and hashing cover every field. copy and the mask-driven copyDefault replace some fields
 * by building a new object, and toString formats the item for logs.
 */
package com.vellenix.android;

import kotlin.jvm.internal.Intrinsics;

public final class GameItem {
    private final String awayLogo;
    private final String awayTeam;
    private final String channel;
    private final String channelLogo;
    private final String date;
    private final String homeLogo;
    private final String homeTeam;
    private final String league;
    private final String leagueLogo;
    private final String minute;
    private final String score;
    /**
     * A numeric start time kept alongside the date and time text; it takes part in equality and
     * hashing like the text fields.
     */
    private final long startAtMs;
    private final String status;
    private final String time;

    /**
     * Stores each argument as given, with no checks; equals and hashCode depend on all fourteen
     * values.
     */
    public GameItem(String league, String date, String time, String homeTeam, String homeLogo, String awayTeam, String awayLogo, String channel, String channelLogo, String leagueLogo, long startAtMs, String status, String minute, String score) {
        this.league = league;
        this.date = date;
        this.time = time;
        this.homeTeam = homeTeam;
        this.homeLogo = homeLogo;
        this.awayTeam = awayTeam;
        this.awayLogo = awayLogo;
        this.channel = channel;
        this.channelLogo = channelLogo;
        this.leagueLogo = leagueLogo;
        this.startAtMs = startAtMs;
        this.status = status;
        this.minute = minute;
        this.score = score;
    }

    /**
     * Each mask bit means "keep this field from gameItem" and makes the matching argument ignored.
     * Bits run from 1 for league up to 8192 for score, in parameter order. Example: to change only
     * the score, pass mask 8191 (every bit but 8192), so thirteen values come from gameItem and
     * score comes from the argument.
     */
    public static GameItem copyDefault(GameItem gameItem, String league, String date, String time, String homeTeam, String homeLogo, String awayTeam, String awayLogo, String channel, String channelLogo, String leagueLogo, long startAtMs, String status, String minute, String score, int mask, Object marker) {
        return gameItem.copy((mask & 1) != 0 ? gameItem.league : league, (mask & 2) != 0 ? gameItem.date : date, (mask & 4) != 0 ? gameItem.time : time, (mask & 8) != 0 ? gameItem.homeTeam : homeTeam, (mask & 16) != 0 ? gameItem.homeLogo : homeLogo, (mask & 32) != 0 ? gameItem.awayTeam : awayTeam, (mask & 64) != 0 ? gameItem.awayLogo : awayLogo, (mask & 128) != 0 ? gameItem.channel : channel, (mask & 256) != 0 ? gameItem.channelLogo : channelLogo, (mask & 512) != 0 ? gameItem.leagueLogo : leagueLogo, (mask & 1024) != 0 ? gameItem.startAtMs : startAtMs, (mask & 2048) != 0 ? gameItem.status : status, (mask & 4096) != 0 ? gameItem.minute : minute, (mask & 8192) != 0 ? gameItem.score : score);
    }

    /**
     * Builds a fresh instance from all fourteen arguments without reading the receiver, so every
     * field must be supplied.
     */
    public final GameItem copy(String league, String date, String time, String homeTeam, String homeLogo, String awayTeam, String awayLogo, String channel, String channelLogo, String leagueLogo, long startAtMs, String status, String minute, String score) {
        return new GameItem(league, date, time, homeTeam, homeLogo, awayTeam, awayLogo, channel, channelLogo, leagueLogo, startAtMs, status, minute, score);
    }

    /**
     * Compares the fourteen fields in constructor order and returns false at the first difference.
     * Strings use null-safe equality.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GameItem)) {
            return false;
        }
        GameItem gameItem = (GameItem) obj;
        if (!Intrinsics.areEqual(this.league, gameItem.league)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.date, gameItem.date)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.time, gameItem.time)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.homeTeam, gameItem.homeTeam)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.homeLogo, gameItem.homeLogo)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.awayTeam, gameItem.awayTeam)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.awayLogo, gameItem.awayLogo)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.channel, gameItem.channel)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.channelLogo, gameItem.channelLogo)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.leagueLogo, gameItem.leagueLogo)) {
            return false;
        }
        // startAtMs is a primitive long, so it is compared by value with != rather than areEqual.
        if (this.startAtMs != gameItem.startAtMs) {
            return false;
        }
        if (!Intrinsics.areEqual(this.status, gameItem.status)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.minute, gameItem.minute)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.score, gameItem.score)) {
            return false;
        }
        return true;
    }

    public final String getAwayLogo() {
        return this.awayLogo;
    }

    public final String getAwayTeam() {
        return this.awayTeam;
    }

    public final String getChannel() {
        return this.channel;
    }

    public final String getChannelLogo() {
        return this.channelLogo;
    }

    public final String getDate() {
        return this.date;
    }

    public final String getHomeLogo() {
        return this.homeLogo;
    }

    public final String getHomeTeam() {
        return this.homeTeam;
    }

    public final String getLeague() {
        return this.league;
    }

    public final String getLeagueLogo() {
        return this.leagueLogo;
    }

    public final String getMinute() {
        return this.minute;
    }

    public final String getScore() {
        return this.score;
    }

    public final long getStartAtMs() {
        return this.startAtMs;
    }

    public final String getStatus() {
        return this.status;
    }

    public final String getTime() {
        return this.time;
    }

    /**
     * Folds the field hashes as h = h * 31 + next, over the same fields and in the same order as
     * equals, so equal items hash equally. Long.hashCode turns the 64-bit timestamp into an int by
     * XOR-ing its two halves.
     */
    @Override
    public int hashCode() {
        int startAtMsHash = Long.hashCode(this.startAtMs);

        return (((((((((((((((((((((((((this.league.hashCode() * 31) + this.date.hashCode()) * 31) + this.time.hashCode()) * 31) + this.homeTeam.hashCode()) * 31) + this.homeLogo.hashCode()) * 31) + this.awayTeam.hashCode()) * 31) + this.awayLogo.hashCode()) * 31) + this.channel.hashCode()) * 31) + this.channelLogo.hashCode()) * 31) + this.leagueLogo.hashCode()) * 31) + startAtMsHash) * 31) + this.status.hashCode()) * 31) + this.minute.hashCode()) * 31) + this.score.hashCode();
    }

    /**
     * The output uses the name JogoItem and Portuguese labels (liga, data, hora, timeCasa, ...)
     * instead of the Java class and field names, so search logs by those labels.
     */
    @Override
    public String toString() {
        return "JogoItem(liga=" + this.league + ", data=" + this.date + ", hora=" + this.time + ", timeCasa=" + this.homeTeam + ", logoCasa=" + this.homeLogo + ", timeFora=" + this.awayTeam + ", logoFora=" + this.awayLogo + ", canal=" + this.channel + ", logoCanal=" + this.channelLogo + ", logoLiga=" + this.leagueLogo + ", startAtMs=" + this.startAtMs + ", status=" + this.status + ", minuto=" + this.minute + ", placar=" + this.score + ")";
    }
}
