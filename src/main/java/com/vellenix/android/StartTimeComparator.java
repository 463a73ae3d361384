/*
 * Wraps another game comparator. Only on a tie, start times are compared, with every value of zero
 * or below replaced by Long.MAX_VALUE. For example, 0 against 1700 becomes MAX_VALUE against 1700,
 * so the first game sorts after.
 */
package com.vellenix.android;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class StartTimeComparator implements Comparator {
    final Comparator comparator;

    // Ties are ordered by start time; games without a start time go last.
    @Override
    public final int compare(Object first, Object second) {
        int result = this.comparator.compare(first, second);
        if (result == 0) {
            Long firstStart = ((GameItem) first).getStartAtMs();
            if (firstStart.longValue() <= 0L) {
                firstStart = null;
            }
            if (firstStart == null) {
                firstStart = Long.MAX_VALUE;
            }
            Long secondStart = ((GameItem) second).getStartAtMs();
            Long secondKnown = null;
            if (secondStart.longValue() > 0L) {
                secondKnown = secondStart;
            }
            // Two games that both lack a start time compare as equal here, and the next comparator
            // in the chain decides.
            result = ComparisonsKt.compareValues(firstStart, secondKnown == null ? Long.valueOf(Long.MAX_VALUE) : secondKnown);
        }
        return result;
    }

    public StartTimeComparator(Comparator comparator) {
        this.comparator = comparator;
    }
}
