/*
 * Orders file-and-count pairs by count, highest first, by swapping the compared arguments.
 */
package com.vellenix.android

import java.io.File

internal class ReverseValueComparator : Comparator<Pair<File, Int>> {
    override fun compare(a: Pair<File, Int>, b: Pair<File, Int>): Int {
        return compareValues(b.second, a.second)
    }
}
