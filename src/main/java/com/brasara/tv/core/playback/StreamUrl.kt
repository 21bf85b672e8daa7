package com.brasara.tv.core.playback

import java.net.URI
import java.net.URISyntaxException

/**
 * Validation and display-safety helpers for IPTV stream URLs.
 *
 * This object (a) gates malformed input and (b) produces a rendering with
 * query values hidden.
 *
 * Pure Kotlin (no platform types) so it is JVM-testable.
 */
object StreamUrl {
    /** Outcome of [validate]. */
    sealed interface Result {
        data class Valid(val url: String) : Result
        data class Invalid(val reason: String) : Result
    }

    /**
     * Validates that [raw] is a parseable absolute HTTP(S) URL with a host.
     *
     * Rejected: null/blank, unparseable, non-http(s) schemes (ftp, file, rtmp, …), and URLs
     * with no host. Both http and https are accepted.
     */
    fun validate(raw: String?): Result {
        // Null and whitespace-only input both become empty and share one message.
        val text = raw?.trim().orEmpty()
        if (text.isEmpty()) return Result.Invalid("No stream URL configured")

        val uri = try {
            // Relative strings parse without error; the scheme check below rejects them.
            URI(text)
        } catch (e: URISyntaxException) {
            return Result.Invalid("Malformed URL")
        }

        val scheme = uri.scheme?.lowercase()
        if (scheme != "http" && scheme != "https") {
            return Result.Invalid("URL must start with http:// or https://")
        }
        if (uri.host.isNullOrBlank()) return Result.Invalid("URL has no host")

        // Returns the trimmed text, not the raw input.
        return Result.Valid(text)
    }

    /**
     * Returns scheme + host + port + path, with userinfo and fragment stripped and every
     * query parameter value replaced by `****` (parameter names are kept).
     */
    fun mask(url: String): String {
        val uri = try {
            URI(url)
        } catch (e: URISyntaxException) {
            // Unparseable input is hidden entirely rather than shown raw.
            return "****"
        }
        val base = buildString {
            uri.scheme?.let { append(it).append("://") }
            uri.host?.let { append(it) }
            if (uri.port != -1) append(':').append(uri.port)
            uri.rawPath?.let { append(it) }
        }
        val query = uri.rawQuery ?: return base
        // For example, user=a&pass=b&flag becomes user=****&pass=****&flag. Names stay in their
        // raw encoded form.
        return base + "?" + query.split('&').joinToString("&") { part ->
            val key = part.substringBefore('=')
            if ('=' in part) "$key=****" else key
        }
    }
}
