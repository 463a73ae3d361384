package com.vellenix.android

import android.widget.Toast

/**
 * Saves the name and WhatsApp edited on the settings screen: in the local user and on the panel's
 * profile. The result is told on the screen.
 */
class ProfileSaveTask(
    private val user: Map<String, String>?,
    private val activity: ConfigActivity,
    private val name: String,
    private val whatsapp: String
) : () -> Unit {
    override fun invoke() {
        UserRepository(activity).updateUser(name, whatsapp)
        val mac = user?.get("mac").orEmpty().ifBlank { DeviceIdentifier.getDeviceId(activity) }
        val saved = ProfileImageCache.INSTANCE.updateProfile(activity, mac, name, whatsapp, null, false) != null
        activity.runOnUiThread {
            val message = if (saved) "Perfil salvo" else "Salvo no aparelho; " + ProfileImageCache.INSTANCE.getLastError(activity, mac)
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
        }
    }
}
