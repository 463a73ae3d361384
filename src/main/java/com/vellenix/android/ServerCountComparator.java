/*
 * First tie-breaker after the status rank in lookupBest: it defers to the wrapped comparator and,
 * on a tie, prefers the result with more servers, for example three over zero.
 */
package com.vellenix.android;

import com.vellenix.android.PanelApi.PanelStatus;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class ServerCountComparator implements Comparator<PanelStatus> {
    final Comparator comparator;

    @Override
    public final int compare(PanelStatus a, PanelStatus b) {
        int diff = this.comparator.compare(a, b);
        return diff == 0 ? ComparisonsKt.compareValues(a.getServers().size(), b.getServers().size()) : diff;
    }

    public ServerCountComparator(Comparator comparator) {
        this.comparator = comparator;
    }
}
