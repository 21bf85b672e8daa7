package com.brasara.tv.core.playback

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class StallDetectorTest {
    private val detector = StallDetector(timeoutMs = 20_000)

    @Test
    fun aStallIsReportedOnceAtTheInclusiveBoundaryFromTheEarliestStart() {
        detector.onBuffering(1_000)
        detector.onBuffering(15_000)
        assertFalse(detector.checkStalled(20_999))
        assertTrue(detector.checkStalled(21_000))
        assertFalse(detector.checkStalled(50_000))
    }

    @Test
    fun clearEndsTheStall() {
        detector.onBuffering(1_000)
        detector.clear()
        assertFalse(detector.checkStalled(30_000))
    }
}
