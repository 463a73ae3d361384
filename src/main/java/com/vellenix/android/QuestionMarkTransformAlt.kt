/*
 * Maps any input string to a single question mark.
 */
package com.vellenix.android

object QuestionMarkTransformAlt : (String) -> CharSequence {
    override fun invoke(str: String): CharSequence = "?"
}
