package com.brasara.tv.player

import androidx.media3.common.PlaybackException
import androidx.media3.datasource.HttpDataSource

import com.brasara.tv.core.playback.FailureKind

import java.net.HttpURLConnection

/**
 * Maps Media3's error codes onto [FailureKind] by exact equality of the numeric
 * error code. The decision is the code, never a matched message: for a bad HTTP
 * status the carried code (401/403/410) is read from the response-code
 * exception's `responseCode` field.
 */
object ErrorClassifier {

    /** Response codes that mean the playback URL itself was refused. */
    private val rejectedStatusCodes = setOf(
        HttpURLConnection.HTTP_UNAUTHORIZED, // 401
        HttpURLConnection.HTTP_FORBIDDEN,    // 403
        HttpURLConnection.HTTP_GONE,         // 410
    )

    fun classify(error: PlaybackException): FailureKind = when (error.errorCode) {
        PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW ->
            FailureKind.BEHIND_LIVE_WINDOW

        // A playback timeout is treated the same as a network failure.
        PlaybackException.ERROR_CODE_TIMEOUT ->
            FailureKind.NETWORK

        PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS -> {
            // The search starts at the error itself; null if no response-code exception is in the
            // chain.
            val code = error
                .findCause<HttpDataSource.InvalidResponseCodeException>()
                ?.responseCode
            // A null code is not in the set, so a bad status with no readable code gives
            // HTTP_ERROR; 404 gives HTTP_ERROR, 403 gives URL_REJECTED.
            if (code in rejectedStatusCodes) FailureKind.URL_REJECTED else FailureKind.HTTP_ERROR
        }

        PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ->
            FailureKind.NETWORK

        PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE,
        PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND,
        PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
        PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED,
        PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
        PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED ->
            FailureKind.BAD_STREAM

        PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
        PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED,
        PlaybackException.ERROR_CODE_DECODING_FAILED,
        PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES,
        PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED ->
            FailureKind.DECODER

        else -> FailureKind.UNKNOWN
    }

    /** First exception of the given type anywhere in the cause chain. */
    private inline fun <reified T : Throwable> Throwable?.findCause(): T? {
        var current = this
        while (current != null) {
            // reified T makes this type check possible at runtime.
            if (current is T) return current
            current = current.cause
        }
        return null
    }
}
