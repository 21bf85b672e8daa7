package com.brasara.tv.core.playback

/**
 * Tracks how long playback has been continuously buffering, and reports a stall
 * when it exceeds a timeout.
 *
 * Push-based and clock-injected: the caller drives it from player-state transitions
 * and passes `nowMs`, so it stays pure and JVM-testable.
 */
class StallDetector(
    private val timeoutMs: Long = 20_000L,
) {
    private var bufferingSinceMs: Long? = null

    /** Player entered buffering at [nowMs]. Idempotent — only the first call per stall counts. */
    fun onBuffering(nowMs: Long) {
        // Later calls keep the earliest start, so repeated buffering events never push the
        // deadline out.
        if (bufferingSinceMs == null) bufferingSinceMs = nowMs
    }

    /** Playback resumed / ended / errored — the stall (if any) is over. */
    fun clear() {
        bufferingSinceMs = null
    }

    /**
     * Returns true (and consumes the stall) if we have been buffering for at least
     * [timeoutMs] as of [nowMs]. A fresh [onBuffering] is required to re-arm after a stall.
     */
    fun checkStalled(nowMs: Long): Boolean {
        val since = bufferingSinceMs ?: return false
        // The boundary is inclusive: with a 20000 timeout, buffering from 1000 reports at 21000.
        if (nowMs - since >= timeoutMs) {
            // Cleared so each stall reports once until onBuffering re-arms it.
            bufferingSinceMs = null
            return true
        }
        return false
    }
}
