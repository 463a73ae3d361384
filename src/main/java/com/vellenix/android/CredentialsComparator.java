/*
 * Tie-breaker in lookupBest's ranking chain: it defers to the wrapped comparator and, only on a
 * tie, prefers the result that PanelApi treats as valid.
 */
package com.vellenix.android;

import com.vellenix.android.PanelApi.PanelStatus;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class CredentialsComparator implements Comparator<PanelStatus> {
    final Comparator comparator;

    @Override
    public final int compare(PanelStatus a, PanelStatus b) {
        int diff = this.comparator.compare(a, b);
        if (diff == 0) {
            // A valid result maps to 1 and an invalid one to 0, so a valid result ranks higher.
            diff = ComparisonsKt.compareValues(PanelApi.accessIsValid(PanelApi.instance, a) ? 1 : 0, PanelApi.accessIsValid(PanelApi.instance, b) ? 1 : 0);
        }

        return diff;
    }

    public CredentialsComparator(Comparator comparator) {
        this.comparator = comparator;
    }
}
