package com.vellenix.android

import kotlin.Pair

/**
 * Orders Pair values by first descending, with nulls last; any other type throws ClassCastException.
 */
class DescendingLongComparatorAlt : Comparator<Any?> {
    override fun compare(left: Any?, right: Any?): Int =
        compareValues((right as Pair<*, *>).first as Long?, (left as Pair<*, *>).first as Long?)
}
