package com.brasara.tv.core.playback

import com.brasara.tv.core.playback.FailureKind.BEHIND_LIVE_WINDOW
import com.brasara.tv.core.playback.FailureKind.DECODER
import com.brasara.tv.core.playback.FailureKind.HTTP_ERROR
import com.brasara.tv.core.playback.FailureKind.NETWORK
import com.brasara.tv.core.playback.FailureKind.STREAM_ENDED
import com.brasara.tv.core.playback.RecoveryAction.Reload
import com.brasara.tv.core.playback.RecoveryAction.SeekToLiveEdge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RecoveryControllerTest {
    /** Mid-range random: no jitter. */
    private val controller = RecoveryController(random = { 0.5 })

    @Test
    fun behindLiveWindowSeeksOnlyFirstInAStreak() {
        assertEquals(SeekToLiveEdge, controller.onFailure(BEHIND_LIVE_WINDOW))
        assertEquals(0, controller.consecutiveFailures)
        assertEquals(Reload(2_000, 1), controller.onFailure(BEHIND_LIVE_WINDOW))
        assertEquals(Reload(4_000, 2), controller.onFailure(NETWORK))
        controller.onStablePlayback()
        assertEquals(SeekToLiveEdge, controller.onFailure(BEHIND_LIVE_WINDOW))
    }

    @Test
    fun decoderFailuresRetryQuicklyThenBackOff() {
        val delays = (1..4).map { (controller.onFailure(DECODER) as Reload).delayMs }
        assertEquals(listOf(1_000L, 1_000L, 2_000L, 16_000L), delays)
    }

    @Test
    fun aReturningNetworkRetriesAtOnceOnlyWhileRecovering() {
        assertNull(controller.onNetworkAvailable())
        controller.onFailure(NETWORK)
        controller.onFailure(NETWORK)
        assertEquals(Reload(0, 2), controller.onNetworkAvailable())
        controller.onStablePlayback()
        assertFalse(controller.isRecovering)
        assertNull(controller.onNetworkAvailable())
        assertEquals(Reload(2_000, 1), controller.onFailure(NETWORK))
    }

    @Test
    fun repeatedHttpErrorsOrStreamEndsLookOffAir() {
        assertFalse(RecoveryController.looksOffAir(HTTP_ERROR, 2))
        assertTrue(RecoveryController.looksOffAir(HTTP_ERROR, 3))
        assertTrue(RecoveryController.looksOffAir(STREAM_ENDED, 3))
        assertFalse(RecoveryController.looksOffAir(NETWORK, 9))
    }
}
