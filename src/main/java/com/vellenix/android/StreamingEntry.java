/*
 * Holds one streaming service entry from the catalog, as an immutable value class with getters,
 * equals, hashCode and toString over all six fields. The second constructor fills defaulted fields
 * from a bit mask and delegates to the main one. Two entries are equal only when every field
 * matches, including the alias list element by element and in order.
 */
package com.vellenix.android;

import java.util.ArrayList;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Serviço de streaming do catálogo. Por padrão, providerQuery é o próprio
 * provider e aliases contém apenas o provider.
 */
public final class StreamingEntry {
    private final String provider;
    private final int iconRes;
    private final String providerQuery;
    /**
     * Kept as the list passed in; the getter returns the same list, so changes made through it
     * affect this entry and its equality.
     */
    private final ArrayList aliases;
    private final boolean isDoramaMode;
    private final boolean isAnimeMode;

    public StreamingEntry(
            String provider,
            int iconRes,
            String providerQuery,
            ArrayList aliases,
            boolean isDoramaMode,
            boolean isAnimeMode
    ) {
        this.provider = provider;
        this.iconRes = iconRes;
        this.providerQuery = providerQuery;
        this.aliases = aliases;
        this.isDoramaMode = isDoramaMode;
        this.isAnimeMode = isAnimeMode;
    }

    // Applies the default arguments selected by the mask bits
    public StreamingEntry(
            String provider,
            int iconRes,
            String providerQuery,
            ArrayList aliases,
            boolean isDoramaMode,
            boolean isAnimeMode,
            int mask,
            DefaultConstructorMarker marker
    ) {
        // Bits 4, 8, 0x10 and 0x20 replace providerQuery, aliases, isDoramaMode and isAnimeMode;
        // for example mask 0x0C with provider "X" yields providerQuery "X" and aliases ["X"];
        // provider and iconRes are always passed through.
        this(
                provider,
                iconRes,
                (mask & 4) != 0 ? provider : providerQuery,
                (mask & 8) != 0 ? CollectionsKt.arrayListOf(new String[]{provider}) : aliases,
                (mask & 0x10) != 0 ? false : isDoramaMode,
                (mask & 0x20) != 0 ? false : isAnimeMode
        );
    }

    public final ArrayList getAliases() {
        return aliases;
    }

    public final int getIconRes() {
        return iconRes;
    }

    public final String getProvider() {
        return provider;
    }

    public final String getProviderQuery() {
        return providerQuery;
    }

    public final boolean isAnimeMode() {
        return isAnimeMode;
    }

    public final boolean isDoramaMode() {
        return isDoramaMode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof StreamingEntry)) {
            return false;
        }
        StreamingEntry other = (StreamingEntry) o;
        if (!Intrinsics.areEqual(provider, other.provider)) {
            return false;
        }
        if (iconRes != other.iconRes) {
            return false;
        }
        if (!Intrinsics.areEqual(providerQuery, other.providerQuery)) {
            return false;
        }
        // ArrayList equality compares elements in order, so ["A","B"] and ["B","A"] make entries
        // differ.
        if (!Intrinsics.areEqual(aliases, other.aliases)) {
            return false;
        }
        if (isDoramaMode != other.isDoramaMode) {
            return false;
        }
        return isAnimeMode == other.isAnimeMode;
    }

    @Override
    public int hashCode() {
        // Combines the same six fields as equals with the usual multiply-by-31 chaining, so equal
        // entries share a hash.
        return ((((provider.hashCode() * 31 + iconRes) * 31 + providerQuery.hashCode()) * 31 + aliases.hashCode()) * 31
                + Boolean.hashCode(isDoramaMode)) * 31 + Boolean.hashCode(isAnimeMode);
    }

    @Override
    public String toString() {
        // Lists all fields in declaration order, in the same form as a Kotlin data class.
        return "StreamingEntry(provider=" + provider + ", iconRes=" + iconRes + ", providerQuery=" + providerQuery
                + ", aliases=" + aliases + ", isDoramaMode=" + isDoramaMode + ", isAnimeMode=" + isAnimeMode + ")";
    }
}
