/*
 * Wraps a comparator of file-and-count pairs and settles only its ties, putting the longer file
 * first.
 */
package com.vellenix.android

import java.io.File

internal class FileSizeTieBreaker(
    private val comparator: Comparator<Pair<File, Int>>
) : Comparator<Pair<File, Int>> {
    override fun compare(a: Pair<File, Int>, b: Pair<File, Int>): Int {
        val result = comparator.compare(a, b)
        return if (result != 0) {
            result
        } else {
            // Swapped arguments give descending length, so a 900-byte file precedes a 40-byte one.
            compareValues(b.first.length(), a.first.length())
        }
    }
}
