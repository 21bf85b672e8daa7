/*
 * Holds the pairing token, the applied config version and the stream URL in private shared
 * preferences, reading each value fresh on every access instead of caching it.
 */
package com.brasara.tv.manage

import android.content.Context
import android.content.SharedPreferences

/** The player's memory of its dashboard identity, kept on the box. */
class DeviceStore(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("management", Context.MODE_PRIVATE)

    val deviceToken: String? get() = prefs.getString(KEY_TOKEN, null)

    val streamUrl: String? get() = prefs.getString(KEY_URL, null)

    /**
     * Reads 0 until saveConfig has run, as on a fresh box or after clear.
     */
    val configVersion: Int get() = prefs.getInt(KEY_VERSION, 0)

    /** Remember the token handed out by the dashboard. */
    fun savePairing(token: String) {
        prefs.edit().putString(KEY_TOKEN, token).apply()
    }

    fun saveConfig(version: Int, url: String) {
        // Version and URL go in one edit, so both are applied together.
        prefs.edit()
            .putInt(KEY_VERSION, version)
            .putString(KEY_URL, url)
            .apply()
    }

    fun clear() {
        // Removes all three keys, so deviceToken reads null again.
        prefs.edit().clear().apply()
    }

    private companion object {
        const val KEY_TOKEN = "device_token"
        const val KEY_VERSION = "config_version"
        const val KEY_URL = "stream_url"
    }
}
