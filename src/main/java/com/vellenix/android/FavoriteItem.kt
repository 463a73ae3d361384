package com.vellenix.android

/** A favourite movie or series on the favourites screen: name, logo, address and type ("movie" or "series"). */
data class FavoriteItem(val name: String, val logo: String, val url: String, val type: String)
