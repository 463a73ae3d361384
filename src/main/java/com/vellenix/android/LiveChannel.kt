package com.vellenix.android

/** A live channel: name, logo, stream URL, programme-guide id, category and Xtream stream id. */
data class LiveChannel(
    val name: String,
    val logo: String,
    val url: String,
    val epgChannelId: String,
    val group: String,
    val resId: Int
) {
    val nome: String get() = name
    val streamId: Int get() = resId
}
