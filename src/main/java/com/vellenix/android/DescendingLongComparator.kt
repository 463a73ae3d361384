package com.vellenix.android

import k1.k_2

/**
 * Orders k_2 values by c() descending, with nulls last; any other type throws ClassCastException.
 */
class DescendingLongComparator : Comparator<Any?> {
    override fun compare(left: Any?, right: Any?): Int =
        compareValues((right as k_2<*, *>).c() as Long?, (left as k_2<*, *>).c() as Long?)
}
