/*
 * Immutable value that holds one highlighted sports card: a kind, four text lines, two image URLs
 * and a list of detail strings. equals, hashCode and toString each cover all eight fields in
 * declaration order, so instances with the same content compare equal and hash alike. The second
 * constructor is a defaulting bridge that blanks the image URLs or the details according to bit
 * flags and then delegates to the first.
 */
package com.vellenix.android;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class SportsSpecialHighlight {
    private final String kind;
    private final String eyebrow;
    private final String title;
    private final String subtitle;
    private final String meta;
    private final String leftImageUrl;
    private final String rightImageUrl;
    /**
     * Stored as passed in; getDetails returns this same list object.
     */
    private final List details;

    /**
     * No null checks are made; hashCode calls hashCode on every field, so each must be non-null
     * for hashing to work.
     */
    public SportsSpecialHighlight(String kind, String eyebrow, String title, String subtitle,
                                  String meta, String leftImageUrl, String rightImageUrl,
                                  List details) {
        this.kind = kind;
        this.eyebrow = eyebrow;
        this.title = title;
        this.subtitle = subtitle;
        this.meta = meta;
        this.leftImageUrl = leftImageUrl;
        this.rightImageUrl = rightImageUrl;
        this.details = details;
    }

    public final List<String> getDetails() {
        return this.details;
    }

    public final String getEyebrow() {
        return this.eyebrow;
    }

    public final String getKind() {
        return this.kind;
    }

    public final String getLeftImageUrl() {
        return this.leftImageUrl;
    }

    public final String getMeta() {
        return this.meta;
    }

    public final String getRightImageUrl() {
        return this.rightImageUrl;
    }

    public final String getSubtitle() {
        return this.subtitle;
    }

    public final String getTitle() {
        return this.title;
    }

    /**
     * Bits 32, 64 and 128 of i replace leftImageUrl, rightImageUrl and details with "" or CollectionsKt.emptyList();
     * other bits are ignored. Example: i = 96 blanks both image URLs and keeps details.
     */
    public SportsSpecialHighlight(String kind, String eyebrow, String title,
                                  String subtitle, String meta, String leftImageUrl,
                                  String rightImageUrl, List details, int i,
                                  DefaultConstructorMarker defaultConstructorMarker) {
        this(kind, eyebrow, title, subtitle, meta,
                (i & 32) != 0 ? "" : leftImageUrl,
                (i & 64) != 0 ? "" : rightImageUrl,
                (i & 128) != 0 ? CollectionsKt.emptyList() : details);
    }

    @Override
    public boolean equals(Object other) {
        // Identity shortcut; the instanceof test below also returns false for null.
        if (this == other) return true;
        if (!(other instanceof SportsSpecialHighlight)) return false;
        SportsSpecialHighlight that = (SportsSpecialHighlight) other;
        // areEqual accepts nulls on either side, and the details lists compare element by element
        // through List.equals.
        return Intrinsics.areEqual(this.kind, that.kind) &&
                Intrinsics.areEqual(this.eyebrow, that.eyebrow) &&
                Intrinsics.areEqual(this.title, that.title) &&
                Intrinsics.areEqual(this.subtitle, that.subtitle) &&
                Intrinsics.areEqual(this.meta, that.meta) &&
                Intrinsics.areEqual(this.leftImageUrl, that.leftImageUrl) &&
                Intrinsics.areEqual(this.rightImageUrl, that.rightImageUrl) &&
                Intrinsics.areEqual(this.details, that.details);
    }

    @Override
    public int hashCode() {
        // Combines the fields with the usual 31 multiplier in the same order equals checks them;
        // int overflow simply wraps.
        int hash = this.kind.hashCode();
        return (((((((hash * 31 + this.eyebrow.hashCode()) * 31 +
                this.title.hashCode()) * 31 +
                this.subtitle.hashCode()) * 31 +
                this.meta.hashCode()) * 31 +
                this.leftImageUrl.hashCode()) * 31 +
                this.rightImageUrl.hashCode()) * 31 +
                this.details.hashCode());
    }

    @Override
    public String toString() {
        // Example: kind "live", title "Final" and empty other fields print as
        // SportsSpecialHighlight(kind=live, eyebrow=, title=Final, ...).
        return "SportsSpecialHighlight(kind=" + this.kind + ", eyebrow=" + this.eyebrow +
                ", title=" + this.title + ", subtitle=" + this.subtitle +
                ", meta=" + this.meta + ", leftImageUrl=" + this.leftImageUrl +
                ", rightImageUrl=" + this.rightImageUrl + ", details=" + this.details + ")";
    }
}
