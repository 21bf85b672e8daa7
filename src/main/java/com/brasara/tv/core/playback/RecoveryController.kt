package com.brasara.tv.core.playback

/**
 * Pure state machine deciding how playback recovers from failures:
 *
 *  - **Transient (network / HTTP / bad stream)** → reload with exponential backoff.
 *  - **Behind live window** → seek to live edge **immediately** on the first failure of a streak.
 *  - **Decoder** → a few quick reloads, then back off.
 *  - **Stalled** → reload (the player appears hung, not erroring).
 *
 * Backoff resets via [onStablePlayback]; the controller does not poll a clock.
 *
 * [random] is injected so tests are deterministic; the default uses `Math.random()`.
 */
class RecoveryController(
    private val policy: RetryPolicy = RetryPolicy(),
    private val random: () -> Double = { Math.random() },
) {
    /** Failures since the last stable playing period; drives the backoff attempt number. */
    var consecutiveFailures: Int = 0
        private set

    /** The most recent failure observed. Null while playback is healthy. */
    var lastFailure: FailureKind? = null
        private set

    /** True while we are failing/recovering and have not yet been proven stable. */
    val isRecovering: Boolean get() = lastFailure != null

    fun onFailure(kind: FailureKind): RecoveryAction {
        // Read before lastFailure is overwritten; a streak is open whenever lastFailure is
        // non-null.
        val first = lastFailure == null
        lastFailure = kind
        if (kind == FailureKind.BEHIND_LIVE_WINDOW && first) {
            // First failure of a streak: jump to live edge without bumping the counter.
            // Later BEHIND_LIVE_WINDOW failures fall through to ordinary reloads.
            return RecoveryAction.SeekToLiveEdge
        }
        // Incremented before use, so the attempt is 1-based, as delayFor requires.
        consecutiveFailures++
        // Decoder failures get fixed short delays for the first attempts, then normal backoff.
        val quickDecoder = if (kind == FailureKind.DECODER) QUICK_DECODER_DELAYS_MS.getOrNull(consecutiveFailures - 1) else null
        if (quickDecoder != null) {
            return RecoveryAction.Reload(delayMs = quickDecoder, attempt = consecutiveFailures)
        }
        val delay = policy.delayFor(consecutiveFailures, random())
        return RecoveryAction.Reload(delayMs = delay, attempt = consecutiveFailures)
    }

    /** Call when playback has been stable for a while; forgives the failure streak. */
    fun onStablePlayback() {
        consecutiveFailures = 0
        // Clearing lastFailure lets the next streak start with an immediate live-edge seek again.
        lastFailure = null
    }

    /** Network came back: if we were recovering, retry immediately instead of waiting. */
    fun onNetworkAvailable(): RecoveryAction? {
        if (!isRecovering) return null
        // The counter is not bumped here. After only a first live-edge seek, the attempt is 0.
        return RecoveryAction.Reload(delayMs = 0L, attempt = consecutiveFailures)
    }

    /** Clears the failure state. */
    fun reset() = onStablePlayback()

    companion object {
        /** Codec delays before escalating to ordinary backoff reloads. */
        private val QUICK_DECODER_DELAYS_MS = listOf(1_000L, 1_000L, 2_000L)

        /** Failure kinds that, when repeated, suggest a channel is off-air. */
        private val OFF_AIR_KINDS = setOf(FailureKind.HTTP_ERROR, FailureKind.STREAM_ENDED)

        /** Repeated failures of an off-air-shaped [reason] — see [OFF_AIR_KINDS]. */
        fun looksOffAir(reason: FailureKind, attempt: Int): Boolean =
            reason in OFF_AIR_KINDS && attempt >= OFF_AIR_AFTER_ATTEMPTS

        private const val OFF_AIR_AFTER_ATTEMPTS = 3
    }
}
