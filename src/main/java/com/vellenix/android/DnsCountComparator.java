/*
 * Last tie-breaker in lookupBest's ranking: it asks the wrapped comparator first and, only on a
 * tie, prefers the result whose dnsList is longer, for example two entries over one.
 */
package com.vellenix.android;

import com.vellenix.android.PanelApi.PanelStatus;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class DnsCountComparator implements Comparator<PanelStatus> {
    final Comparator comparator;

    @Override
    public final int compare(PanelStatus a, PanelStatus b) {
        int diff = this.comparator.compare(a, b);
        return diff == 0 ? ComparisonsKt.compareValues(a.getDnsList().size(), b.getDnsList().size()) : diff;
    }

    public DnsCountComparator(Comparator comparator) {
        this.comparator = comparator;
    }
}
