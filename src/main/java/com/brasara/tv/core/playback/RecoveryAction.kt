package com.brasara.tv.core.playback

/**
 * What the player service should do in response to a failure.
 */
sealed interface RecoveryAction {
    /** Rebuild and re-prepare the player after [delayMs]. */
    data class Reload(
        val delayMs: Long,
        val attempt: Int,
    ) : RecoveryAction

    /** Live stream fell behind the DVR window — seek to live edge and resume. */
    data object SeekToLiveEdge : RecoveryAction
}
