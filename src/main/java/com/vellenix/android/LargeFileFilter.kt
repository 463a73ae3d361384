/*
 * Predicate that accepts only existing regular files longer than 16 bytes and rejects directories.
 */
package com.vellenix.android

import java.io.File

private object LargeFileFilter: (File) -> Boolean {
    private fun isLargeFile(file: File): Boolean = file.isFile && file.length() > 16

    override fun invoke(p1: File): Boolean {
        return isLargeFile(p1)
    }
}
