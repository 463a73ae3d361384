package com.vellenix.android

/** A series of the catalogue: title, poster, category, Xtream series id and rating. */
data class SeriesItem @JvmOverloads constructor(
    val serie: String,
    val poster: String,
    val category: String,
    val seriesId: String = "",
    val rating: Float? = null
) {
    val name: String get() = serie
    val logo: String get() = poster
}
