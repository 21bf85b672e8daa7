package com.brasara.tv.player

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences

import com.brasara.tv.BuildConfig

/**
 * Resolves the stream URL the player should open.
 *
 * The URL comes from the managed-channel provider when one is given, otherwise the fixed
 * fallback stream is used. Intents do not change the stream.
 */
class StreamSource(
    context: Context,
    /** Managed-channel URL provider. null = fixed fallback URL. */
    private val managedUrl: (() -> String?)?
) {
    private val prefs: SharedPreferences = context.getSharedPreferences("m1_stream", Context.MODE_PRIVATE)

    /**
     * The provider runs on every call, so a changed managed URL applies at the next call, and a
     * managed box with no stream assigned gets an empty URL; with no provider, the fixed fallback
     * URL is returned.
     */
    fun currentUrl(): String = managedUrl?.let { it().orEmpty() } ?: BuildConfig.DEFAULT_STREAM_URL

    /** No-op: the managed path is the only stream path. */
    fun applyIntent(intent: Intent?) {}

    private companion object {
        const val KEY_URL = "url"
        const val EXTRA_URL = "stream_url"
        const val EXTRA_RESET = "reset_stream"
    }
}
