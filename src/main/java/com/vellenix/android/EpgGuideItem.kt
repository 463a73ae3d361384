/*
 * Holds one guide entry: its title, description, and start and stop timestamps.
 */
package com.vellenix.android

data class EpgGuideItem(
    val title: String,
    val description: String,
    val startTimestamp: Long,
    val stopTimestamp: Long
)
