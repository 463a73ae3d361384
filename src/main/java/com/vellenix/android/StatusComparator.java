/*
 * Base of lookupBest's ranking chain, scoring each result by its status and block state.
 */
package com.vellenix.android;

import com.vellenix.android.PanelApi.PanelStatus;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.internal.Intrinsics;

public final class StatusComparator implements Comparator<PanelStatus> {
    @Override
    public final int compare(PanelStatus a, PanelStatus b) {
        // Rank 3 is ok and not device-blocked, 2 is ok but mobile_blocked or tv_blocked, 1 is any
        // other status with logout set, and 0 is everything else.
        int rankA = Intrinsics.areEqual(a.getStatus(), "ok") && !PanelApi.accessIsBlocked(PanelApi.instance, a) ? 3 : (Intrinsics.areEqual(a.getStatus(), "ok") ? 2 : (a.isLogout() ? 1 : 0));
        int rankB = Intrinsics.areEqual(b.getStatus(), "ok") && !PanelApi.accessIsBlocked(PanelApi.instance, b) ? 3 : (Intrinsics.areEqual(b.getStatus(), "ok") ? 2 : (b.isLogout() ? 1 : 0));
        return ComparisonsKt.compareValues(rankA, rankB);
    }
}
