package com.brasara.tv.player

import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.os.SystemClock
import com.brasara.tv.BuildConfig
import com.brasara.tv.core.playback.FailureKind
import com.brasara.tv.waitUntil
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class LivePlayerTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun withoutANetworkItWaitsAndARetryComesAtOnceWhenTheNetworkReturns() {
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        fun network(state: NetworkInfo.State) = ShadowNetworkInfo.newInstance(
            null, ConnectivityManager.TYPE_ETHERNET, 0, true, state,
        )
        connectivity.setActiveNetworkInfo(network(NetworkInfo.State.DISCONNECTED))
        val statuses = mutableListOf<PlayerStatus>()
        val live = LivePlayer(app) { statuses += it }
        live.start()
        val closedPort = ServerSocket(0).use { it.localPort }
        live.play("http://127.0.0.1:$closedPort/live/index.m3u8")
        assertTrue(waitUntil { statuses.lastOrNull() is PlayerStatus.WaitingForNetwork })
        assertEquals(PlayerStatus.WaitingForNetwork(FailureKind.NETWORK), statuses.last())

        connectivity.setActiveNetworkInfo(network(NetworkInfo.State.CONNECTED))
        connectivity.networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(PlayerStatus.Reconnecting(FailureKind.NETWORK, 1, SystemClock.elapsedRealtime()), statuses.last())
        assertTrue(waitUntil { (statuses.last() as? PlayerStatus.Reconnecting)?.attempt == 2 })
        live.stop()
    }

    @Test
    fun unmanagedPlaysTheBuiltInStreamAndAManagedBoxOnlyItsAssignedOne() {
        assertEquals(BuildConfig.DEFAULT_STREAM_URL, StreamSource(app, null).currentUrl())
        var assigned: String? = null
        val managed = StreamSource(app) { assigned }
        assertEquals("", managed.currentUrl())
        assigned = "http://host/live.m3u8"
        assertEquals("http://host/live.m3u8", managed.currentUrl())
    }
}
