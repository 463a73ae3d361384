package com.vellenix.android

/**
 * Uses primary first; only ties fall back to ascending natural order of item.baseName.
 */
class ThenByBaseNameComparator(
    private val primary: Comparator<in LiveActivity.ChannelVariant>
) : Comparator<LiveActivity.ChannelVariant> {
    override fun compare(left: LiveActivity.ChannelVariant, right: LiveActivity.ChannelVariant): Int {
        val result = primary.compare(left, right)
        return if (result != 0) result else compareValues(left.item.baseName, right.item.baseName)
    }
}
