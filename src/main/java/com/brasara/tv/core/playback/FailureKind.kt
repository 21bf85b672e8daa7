package com.brasara.tv.core.playback

/** Normalized reasons the player reported a failure. */
enum class FailureKind {
    NETWORK,
    URL_REJECTED,
    HTTP_ERROR,
    /** Live fell behind the DVR window; recover with a seek to live edge, not a retry. */
    BEHIND_LIVE_WINDOW,
    BAD_STREAM,
    DECODER,
    /**
     * No special handling in RecoveryController; it gets the ordinary backoff reload.
     */
    STALLED,
    /** Playback reached the end of the stream. */
    STREAM_ENDED,
    UNKNOWN,
}
