/*
 * Function object returning its input with surrounding whitespace trimmed.
 */
package com.vellenix.android

object TrimStringFunction : (String) -> String {
    override fun invoke(str: String): String = str.trim()
}
