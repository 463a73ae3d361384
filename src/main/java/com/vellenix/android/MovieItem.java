/*
 * Immutable value that holds a movie entry's name, logo, URL, category and an optional rating,
 * with equality based on all five fields.
 */
package com.vellenix.android;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class MovieItem {
    private final String category;
    private final String logo;
    private final String nome;
    private final Float tmdbRating;
    private final String url;

    /**
     * The four-argument form stores a null tmdbRating.
     */
    public MovieItem(String nome, String logo, String url, String category) {
        this(nome, logo, url, category, null);
    }

    public MovieItem(String nome, String logo, String url, String category, Float tmdbRating) {
        this.nome = nome;
        this.logo = logo;
        this.url = url;
        this.category = category;
        this.tmdbRating = tmdbRating;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MovieItem)) {
            return false;
        }
        MovieItem movieItem = (MovieItem) obj;
        // Intrinsics.areEqual accepts nulls, so two items whose matching fields are both null
        // still compare equal.
        return Intrinsics.areEqual(this.nome, movieItem.nome) && Intrinsics.areEqual(this.logo, movieItem.logo) && Intrinsics.areEqual(this.url, movieItem.url) && Intrinsics.areEqual(this.category, movieItem.category) && Intrinsics.areEqual(this.tmdbRating, movieItem.tmdbRating);
    }

    public final String getCategory() {
        return this.category;
    }

    public final String getLogo() {
        return this.logo;
    }

    public final String getNome() {
        return this.nome;
    }

    public final Float getTmdbRating() {
        return this.tmdbRating;
    }

    public final String getUrl() {
        return this.url;
    }

    @Override
    public int hashCode() {
        // Combines the fields in constructor order with multiplier 31; a null rating adds 0, which
        // agrees with equals treating two null ratings as equal.
        int result = (((this.nome.hashCode() * 31 + this.logo.hashCode()) * 31 + this.url.hashCode()) * 31 + this.category.hashCode()) * 31;
        Float rating = this.tmdbRating;
        return result + (rating == null ? 0 : rating.hashCode());
    }

    @Override
    public String toString() {
        // In this text the rating is labelled tmdb_rating, which differs from the getter name.
        return "MovieItem(nome=" + this.nome + ", logo=" + this.logo + ", url=" + this.url + ", category=" + this.category + ", tmdb_rating=" + this.tmdbRating + ")";
    }

    public MovieItem(String nome, String logo, String url, String category, Float tmdbRating, int mask, DefaultConstructorMarker marker) {
        // Bit 16 of mask selects the default, so a mask of 16 discards the given tmdbRating and
        // stores null; the marker is not read.
        this(nome, logo, url, category, (mask & 16) != 0 ? null : tmdbRating);
    }
}
