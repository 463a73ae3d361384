package com.vellenix.android

import android.app.Activity
import android.content.Context
import android.net.Uri

/**
 * The panel's URLs. The panel base URL is the "panel_url" setting (preferences "app_config"), with
 * no built-in host; each URL reads the setting again, so a changed setting applies at once.
 * Java sees this object as AppConfigKt.
 */
object AppConfigKt {
    private const val SETTINGS = "app_config"

    @Volatile private var appContext: Context? = null

    /** Keeps the application context the settings are read from. Safe to call often. */
    @JvmStatic
    fun initialize(context: Context) {
        appContext = context.applicationContext
    }

    /** Firebase is not part of this build, so there is nothing to start. */
    @JvmStatic
    fun initializeAppFirebase(activity: Activity) {
        initialize(activity)
    }

    /** A setting from the "app_config" preferences; a missing or blank value gives [default]. */
    @JvmStatic
    fun setting(key: String, default: String): String {
        val value = appContext?.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)?.getString(key, "")
        return if (value.isNullOrBlank()) default else value.trim()
    }

    @JvmStatic
    fun panelBaseUrl(): String = setting("panel_url", "").trimEnd('/')

    /** The panel route [route] with [params] as its query; blank values are left out. */
    @JvmStatic
    fun buildRouteUrl(route: String, params: Map<String, String>): String {
        val builder = Uri.parse(panelBaseUrl() + "/api/" + route).buildUpon()
        for ((key, value) in params) {
            if (value.isNotBlank()) builder.appendQueryParameter(key, value)
        }
        return builder.build().toString()
    }

    @JvmStatic
    @JvmOverloads
    fun endpointUrl(action: String, params: Map<String, String> = emptyMap()): String =
        buildRouteUrl(action, params)

    /** A picture the panel hosts, e.g. "logo.png". */
    @JvmStatic
    fun imageUrl(name: String): String = panelBaseUrl() + "/" + name

    /** Where players report what is on screen. */
    @JvmStatic
    fun heartbeatUrl(): String = buildRouteUrl("heartbeat", emptyMap())

    /** The account's subscription: status and expiry (vencimento) for a MAC. */
    @JvmStatic
    fun subscriptionUrl(): String = buildRouteUrl("subscription", emptyMap())

    /** The stream address the panel assigns this device for series episodes. */
    @JvmStatic
    fun dnsUrl(): String = buildRouteUrl("dns", emptyMap())

    /** Sent as X-App-Token; blank lets ApiClient send its fixed value. */
    @JvmStatic
    fun currentAppToken(): String = setting("app_token", "")

    object Branding {
        @JvmStatic
        fun getLogoUrl(): String = panelBaseUrl() + "/logo.php?app_image=1"
    }

    /** The panel's realtime check of this device (blocked, access rules changed). */
    fun getRealtimeCheckUrl(): String = buildRouteUrl("realtime_check", emptyMap())

    @JvmField
    val routeUrls = RouteUrls

    object RouteUrls {
        /** The panel's profile update (name, WhatsApp, photo). */
        @JvmStatic
        fun updateProfileUrl(): String = buildRouteUrl("update_profile", emptyMap())

        @JvmStatic
        fun usersUrl(): String = buildRouteUrl("users", emptyMap())

        /** A panel message for this device, and its acknowledgement. */
        @JvmStatic
        fun macMessageUrl(): String = buildRouteUrl("mac_message", emptyMap())

        @JvmStatic
        fun ackMacUrl(): String = buildRouteUrl("mac_message_ack", emptyMap())

        @JvmStatic
        fun appThemeUrl(): String = buildRouteUrl("app_theme", emptyMap())

        @JvmStatic
        fun accessRulesUrl(): String = buildRouteUrl("access_rules", emptyMap())
    }
}
