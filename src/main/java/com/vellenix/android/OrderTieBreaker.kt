/*
 * Orders scheduled netplay inputs by the wrapped comparator, and sorts any pair it calls equal by
 * their order values.
 */
package com.vellenix.android

internal class OrderTieBreaker(
    private val comparator: Comparator<GamePlayerActivity.ScheduledNetplayInput>
) : Comparator<GamePlayerActivity.ScheduledNetplayInput> {
    override fun compare(a: GamePlayerActivity.ScheduledNetplayInput, b: GamePlayerActivity.ScheduledNetplayInput): Int {
        val result = comparator.compare(a, b)
        // Any nonzero result from the wrapped comparator is final.
        if (result != 0) {
            return result
        }
        // Ties fall back to ascending order, so order 1 precedes order 3.
        return compareValues(a.order, b.order)
    }
}
