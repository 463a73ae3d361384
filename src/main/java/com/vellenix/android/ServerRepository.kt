package com.vellenix.android

import android.content.Context
import android.content.Intent
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Xtream servers the panel gives this device, and which one is in use. The one in use is also
 * written to the "iptv" preferences (host, user, pass), where the splash, the repository and the
 * catalogue download read it; server_generation and active_server_namespace tell the catalogue of
 * one server from another's.
 */
object ServerRepository {
    private const val PREFS = "servers"

    data class Server(
        val id: String,
        val name: String,
        val dns: String,
        val username: String,
        val password: String,
        val isActive: Boolean,
        val lastUsedAt: Long = 0L
    )

    data class SwitchResult(val isCatalogCleared: Boolean)

    /** The panel's "servers" array of a mac_lookup answer: id, name, dns, username, password, active. */
    fun parseServers(lookup: JSONObject): List<Server> {
        val array = lookup.optJSONArray("servers") ?: return emptyList()
        val out = ArrayList<Server>()
        for (i in 0 until array.length()) {
            val item = array.optJSONObject(i) ?: continue
            val dns = item.optString("dns").trim().trimEnd('/')
            val username = item.optString("username").trim()
            if (dns.isBlank() || username.isBlank()) continue
            out.add(
                Server(
                    item.optString("id").ifBlank { "server_$i" },
                    item.optString("name").ifBlank { "Servidor ${i + 1}" },
                    dns,
                    username,
                    item.optString("password"),
                    item.optBoolean("active", false)
                )
            )
        }
        return out
    }

    /**
     * The one server of a panel answer without a server list: "legacy_" and the first 20 hex
     * digits of md5(dns|username), so the same account always gets the same id.
     */
    fun legacyServer(dns: String, username: String, password: String): Server =
        Server("legacy_" + PanelApi.accessMd5(PanelApi.instance, "$dns|$username").take(20), "Servidor principal", dns, username, password, true)

    fun getServers(context: Context): List<Server> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("list", "") ?: ""
        if (raw.isBlank()) return emptyList()
        return try {
            val array = JSONArray(raw)
            (0 until array.length()).map { i ->
                val item = array.getJSONObject(i)
                Server(
                    item.getString("id"), item.getString("name"), item.getString("dns"),
                    item.getString("username"), item.getString("password"),
                    item.optBoolean("active"), item.optLong("last_used_at")
                )
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun getActiveServer(context: Context): Server? {
        val activeId = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("active_id", "")
        return getServers(context).firstOrNull { it.id == activeId }
    }

    /** Keeps the server in use when the new list still has it, else the one the panel marks active. */
    fun saveServers(context: Context, servers: List<Server>) {
        val activeId = getActiveServer(context)?.id
        val chosen = servers.firstOrNull { it.id == activeId } ?: servers.firstOrNull { it.isActive } ?: servers.firstOrNull()
        store(context, servers, chosen?.id ?: "")
    }

    fun clearServers(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }

    /**
     * Chooses the server to use: the one in use if the list still has it, else the one the panel
     * marks active, else the first. It is stored and its credentials become the "iptv" ones.
     */
    fun selectServer(context: Context, servers: List<Server>): Server? {
        if (servers.isEmpty()) return null
        val activeId = getActiveServer(context)?.id
        val chosen = servers.firstOrNull { it.id == activeId } ?: servers.firstOrNull { it.isActive } ?: servers.first()
        store(context, servers, chosen.id)
        useServer(context, chosen)
        return chosen
    }

    /**
     * Makes [server] the one in use: its credentials replace the "iptv" ones, the old catalogue is
     * cleared and, with [startDownload], the new one starts downloading.
     */
    fun switchServer(context: Context, server: Server, startDownload: Boolean): SwitchResult {
        val servers = getServers(context).ifEmpty { listOf(server) }
        store(context, servers, server.id)
        val prefs = context.getSharedPreferences("iptv", Context.MODE_PRIVATE)
        CatalogCacheStore.instance.clearCache(context, prefs.getString("active_server_namespace", "default"))
        useServer(context, server)
        var cleared = true
        try {
            val db = CatalogDatabaseHelper(context).openDatabase()
            for (table in listOf("live", "movies", "series", "episodes")) db.delete(table, null, null)
        } catch (e: Exception) {
            cleared = false
        }
        prefs.edit().putBoolean("cache_pronto", false).putBoolean("arquivos_prontos", false)
            .remove("last_cache_update").remove("catalog_fingerprint").putBoolean("force_reload_home", true).apply()
        if (startDownload) {
            @Suppress("UNCHECKED_CAST")
            val extras = ServerExtrasAction(prefs.getLong("server_generation", 0L), namespaceOf(server)) as (Intent) -> Unit
            M3UCacheService.startDownload(context, false, extras)
        }
        return SwitchResult(cleared)
    }

    private fun store(context: Context, servers: List<Server>, activeId: String) {
        val array = JSONArray()
        for (server in servers) {
            array.put(
                JSONObject().put("id", server.id).put("name", server.name).put("dns", server.dns)
                    .put("username", server.username).put("password", server.password)
                    .put("active", server.isActive)
                    .put("last_used_at", if (server.id == activeId) System.currentTimeMillis() else server.lastUsedAt)
            )
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("list", array.toString()).putString("active_id", activeId).apply()
    }

    /** Writes the server's credentials as the "iptv" ones; a different server gets a new generation. */
    private fun useServer(context: Context, server: Server) {
        val prefs = context.getSharedPreferences("iptv", Context.MODE_PRIVATE)
        val changed = prefs.getString("host", "") != server.dns || prefs.getString("user", "") != server.username ||
            prefs.getString("pass", "") != server.password
        val editor = prefs.edit().putString("host", server.dns).putString("user", server.username)
            .putString("pass", server.password).putString("active_server_namespace", namespaceOf(server))
        if (changed) editor.putLong("server_generation", prefs.getLong("server_generation", 0L) + 1)
        editor.apply()
    }

    private fun namespaceOf(server: Server): String =
        server.id.replace(Regex("[^A-Za-z0-9_-]"), "_").take(80).ifBlank { "default" }
}
