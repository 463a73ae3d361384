package com.vellenix.android

import android.content.Context
import java.io.File
import java.util.Locale

/**
 * The emulator cores per system: the core files already present in the app's storage
 * (files/cores) and the official Libretro core of each system. It downloads nothing.
 */
object CoreCatalog {
    /** System -> the official core's name and file. */
    private val official = mapOf(
        "gba" to ("mGBA" to "mgba_libretro_android.so"),
        "ps1" to ("PCSX ReARMed" to "pcsx_rearmed_libretro_android.so"),
        "snes" to ("Snes9x 2005 Plus" to "snes9x2005_plus_libretro_android.so"),
        "megadrive" to ("Genesis Plus GX" to "genesis_plus_gx_libretro_android.so")
    )

    fun downloadedCoreFiles(context: Context): List<File> =
        File(context.filesDir, "cores").listFiles { file -> file.isFile && file.name.endsWith(".so") && file.length() > 0L }
            ?.sortedBy { it.name }.orEmpty()

    fun findDownloadedCore(context: Context, coreName: String): File? {
        val fileName = official[coreName.lowercase(Locale.ROOT)]?.second ?: return null
        return downloadedCoreFiles(context).firstOrNull { it.name == fileName }
    }

    fun hasOfficialCore(coreName: String): Boolean = official.containsKey(coreName.lowercase(Locale.ROOT))

    fun officialCoreName(coreName: String): String = official[coreName.lowercase(Locale.ROOT)]?.first.orEmpty()
}
