/*
 * An immutable value type describing one episode: its season and episode numbers, stream url, logo
 * and title. Two instances are equal only when all five fields match. The mask-and-marker
 * constructor forwards to the primary one and swaps in an empty title when a bit is set.
 */
package com.vellenix.android;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class EpisodeItem {
    private final int season;
    private final int episode;
    private final String url;
    private final String logo;
    private final String title;

    /**
     * Stores the arguments exactly as given, with no validation or copying.
     */
    public EpisodeItem(int season, int episode, String url, String logo, String title) {
        this.season = season;
        this.episode = episode;
        this.url = url;
        this.logo = logo;
        this.title = title;
    }

    public int getSeason() { return season; }
    public int getEpisode() { return episode; }
    public String getUrl() { return url; }
    public String getLogo() { return logo; }
    public String getTitle() { return title; }

    // Title falls back to an empty string when bit 0x10 of the mask is set.
    public EpisodeItem(int season, int episode, String url, String logo, String title, int mask, DefaultConstructorMarker marker) {
        // Only bit 0x10 is read and the marker is never used; mask 0x10 with title "Pilot" yields
        // title "", while mask 0 keeps "Pilot".
        this(season, episode, url, logo, (mask & 0x10) != 0 ? "" : title);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof EpisodeItem)) return false;
        EpisodeItem other = (EpisodeItem) o;
        // Compares the two ints directly and compares the strings through Intrinsics.areEqual,
        // which accepts nulls on either side.
        return season == other.season
                && episode == other.episode
                && Intrinsics.areEqual(url, other.url)
                && Intrinsics.areEqual(logo, other.logo)
                && Intrinsics.areEqual(title, other.title);
    }

    @Override
    public int hashCode() {
        // Folds the fields in declaration order with multiplier 31, letting int overflow wrap;
        // season 1 and episode 2 give 33 before the url hash is folded in.
        return (((season * 31 + episode) * 31 + url.hashCode()) * 31 + logo.hashCode()) * 31 + title.hashCode();
    }

    @Override
    public String toString() {
        return "EpisodeItem(season=" + season + ", episode=" + episode + ", url=" + url + ", logo=" + logo + ", title=" + title + ")";
    }
}
