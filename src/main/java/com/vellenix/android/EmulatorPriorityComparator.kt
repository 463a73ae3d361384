/*
 * Sorts strings so any that start with picodrive, in any case, or contain 742613 come before all
 * others.
 */
package com.vellenix.android

// Orders preferred cores first.
internal class EmulatorPriorityComparator : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        val aPriority = a.startsWith("picodrive", ignoreCase = true) || a.contains("742613")
        val bPriority = b.startsWith("picodrive", ignoreCase = true) || b.contains("742613")
        // Arguments are swapped so true sorts first, e.g. preferred a against plain b returns
        // negative.
        return compareValues(bPriority, aPriority)
    }
}
