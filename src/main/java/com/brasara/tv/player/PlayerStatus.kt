package com.brasara.tv.player

import com.brasara.tv.core.playback.FailureKind

/**
 * What the screen should be showing.
 */
sealed interface PlayerStatus {
    /** No stream is set yet. */
    data object NotConfigured : PlayerStatus

    /** Waiting for a usable network. */
    data class WaitingForNetwork(val reason: FailureKind) : PlayerStatus

    /** Playback is being started. */
    data object Connecting : PlayerStatus

    /** The stream is playing. */
    data object Playing : PlayerStatus

    /**
     * retryAtMs is on the SystemClock.elapsedRealtime() clock; render subtracts that clock to show
     * a countdown next to attempt.
     */
    data class Reconnecting(val reason: FailureKind, val attempt: Int, val retryAtMs: Long) : PlayerStatus
}
