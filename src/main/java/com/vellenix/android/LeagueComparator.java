/*
 * Orders games by GameCache league rank, ascending, so rank 0 leagues come first and unrecognized
 * leagues (100) come last.
 */
package com.vellenix.android;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class LeagueComparator implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        return ComparisonsKt.compareValues(Integer.valueOf(GameCache.priorityOf(GameCache.INSTANCE, ((GameItem) first).getLeague())), Integer.valueOf(GameCache.priorityOf(GameCache.INSTANCE, ((GameItem) second).getLeague())));
    }
}
