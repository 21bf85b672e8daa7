package com.brasara.tv.core.playback

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class RetryPolicyTest {
    private val steady = RetryPolicy(jitterRatio = 0.0)

    @Test
    fun attemptsAreOneBasedAndCapped() {
        assertEquals(2_000L, steady.delayFor(1, 0.5))
        assertEquals(4_000L, steady.delayFor(2, 0.5))
        assertEquals(16_000L, steady.delayFor(4, 0.5))
        assertEquals(60_000L, steady.delayFor(6, 0.5))
        assertEquals(60_000L, steady.delayFor(Int.MAX_VALUE, 0.5))
        assertThrows(IllegalArgumentException::class.java) { steady.delayFor(0, 0.5) }
    }

    @Test
    fun jitterStaysWithinItsRatioAndUnderTheCap() {
        val policy = RetryPolicy()
        assertEquals(1_800L, policy.delayFor(1, 0.0))
        assertEquals(2_200L, policy.delayFor(1, 1.0))
        assertEquals(54_000L, policy.delayFor(10, 0.0))
        assertEquals(60_000L, policy.delayFor(10, 1.0))
    }

    @Test
    fun settingsAreChecked() {
        assertThrows(IllegalArgumentException::class.java) { RetryPolicy(initialDelayMs = 0) }
        assertThrows(IllegalArgumentException::class.java) { RetryPolicy(initialDelayMs = 5_000, maxDelayMs = 4_000) }
        assertThrows(IllegalArgumentException::class.java) { RetryPolicy(multiplier = 0.5) }
        assertThrows(IllegalArgumentException::class.java) { RetryPolicy(jitterRatio = 1.5) }
    }
}
