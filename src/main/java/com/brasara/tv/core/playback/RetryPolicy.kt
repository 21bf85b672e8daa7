package com.brasara.tv.core.playback

import kotlin.math.pow
import kotlin.math.roundToLong

/**
 * Retry delay strategy for playback recovery: exponential backoff with bounded jitter.
 *
 * Pure (no Android/Media3 deps) so it is fully testable on the JVM. Attempts are
 * **1-based**: the 1st retry waits [initialDelayMs], the 2nd waits `initial * multiplier`,
 * and so on, capped at [maxDelayMs] before jitter is applied.
 *
 * Defaults: 2s initial, 60s max, multiplier 2.0, 10% jitter.
 */
data class RetryPolicy(
    val initialDelayMs: Long = 2_000L,
    val maxDelayMs: Long = 60_000L,
    val multiplier: Double = 2.0,
    /** Fraction of the capped delay added/subtracted as random jitter, in `[0, 1]`. */
    val jitterRatio: Double = 0.10,
) {
    init {
        require(initialDelayMs > 0) { "initialDelayMs must be positive" }
        require(maxDelayMs >= initialDelayMs) { "maxDelayMs must be >= initialDelayMs" }
        require(multiplier >= 1.0) { "multiplier must be >= 1" }
        require(jitterRatio in 0.0..1.0) { "jitterRatio must be within 0..1" }
    }

    /**
     * Delay before retry [attempt] (1-based), in ms.
     *
     * @param random a value in `[0, 1]`; injected so tests are
     *   deterministic. The returned delay never exceeds [maxDelayMs] and is never negative.
     */
    fun delayFor(attempt: Int, random: Double): Long {
        require(attempt >= 1) { "attempt is 1-based" }
        // With defaults, attempt 4 gives 2000 * 2^3 = 16000 ms. A huge attempt makes raw infinite,
        // and the cap still bounds it.
        val raw = initialDelayMs * multiplier.pow(attempt - 1)
        val capped = minOf(raw, maxDelayMs.toDouble())
        // Maps random onto [-1, 1]. At attempt 1 with defaults, random 0 gives 1800 ms and random
        // 1 gives 2200 ms.
        val jitter = capped * jitterRatio * (random * 2 - 1)
        // Upward jitter at the cap would exceed maxDelayMs, so the coerce clamps it. Capped delays
        // land in 54000..60000.
        return (capped + jitter)
            .roundToLong()
            .coerceIn(0L, maxDelayMs)
    }
}
