/*
 * Wraps another game comparator and breaks its ties by comparing the games' time strings as text,
 * so "9:00" sorts after "10:00".
 */
package com.vellenix.android;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class HourComparator implements Comparator {
    final Comparator comparator;

    @Override
    public final int compare(Object first, Object second) {
        int result = this.comparator.compare(first, second);
        return result != 0 ? result : ComparisonsKt.compareValues(((GameItem) first).getTime(), ((GameItem) second).getTime());
    }

    public HourComparator(Comparator comparator) {
        this.comparator = comparator;
    }
}
