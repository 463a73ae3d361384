/*
 * Predicate over file-and-count pairs that keeps only pairs whose count is above zero, dropping
 * zero and negatives.
 */
package com.vellenix.android

import java.io.File

private object PositiveCountFilter: (Pair<File, Int>) -> Boolean {
    private fun isPositiveCount(label: Pair<File, Int>): Boolean = label.second > 0

    override fun invoke(p1: Pair<File, Int>): Boolean {
        return isPositiveCount(p1)
    }
}
