package com.brasara.tv.player

import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.media3.ui.PlayerView
import com.brasara.tv.BuildConfig
import com.brasara.tv.R
import com.brasara.tv.manage.DeviceStore
import com.brasara.tv.waitUntil
import java.net.URI
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.DeviceDecoder
import stubs.ManagementServer
import stubs.StreamOrigin

/** The jobs of the live screen, against the stand-ins of stubs/ (BuildConfig.MANAGEMENT_URL names its port). */
@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    private lateinit var server: ManagementServer
    private val controller = Robolectric.buildActivity(PlayerActivity::class.java)
    private val store = DeviceStore(RuntimeEnvironment.getApplication())

    @Before
    fun startServer() {
        val url = URI(BuildConfig.MANAGEMENT_URL)
        check(url.host == "127.0.0.1") { "Run the tests with -Dmanagement.url=http://127.0.0.1:<port> (README)" }
        server = ManagementServer(url.port, codeLifetimeMs = 60_000, pollIntervalSec = 1, heartbeatIntervalSec = 5)
        origin.onAir = true
        DeviceDecoder.install()
    }

    @After
    fun stopServer() {
        controller.pause().stop().destroy()
        server.stop()
    }

    private fun text(id: Int) = controller.get().findViewById<TextView>(id).text.toString()
    private fun shown(id: Int) = controller.get().findViewById<View>(id).visibility == View.VISIBLE
    private fun string(id: Int) = controller.get().getString(id)
    private fun playing() = !shown(R.id.slate)

    /** Pairs the box with the stand-in as a linked code would, and returns its box id. */
    private fun pairBox(): Int {
        val pairing = server.startPairing()
        val box = server.link(pairing.getString("code"))!!
        store.savePairing(server.pollPairing(pairing.getString("pollToken")).second.getString("deviceToken"))
        return box
    }

    private fun report(): JSONObject? = server.boxes().getJSONObject(0).optJSONObject("report")

    @Test
    fun playsTheStoredStreamAndHidesTheSlate() {
        store.saveConfig(1, origin.url + "?token=secret")
        controller.setup()
        assertEquals(string(R.string.status_connecting), text(R.id.status_text))
        assertTrue(shown(R.id.spinner))
        assertTrue(waitUntil(speed = 1) { playing() })
        assertTrue(ShadowLog.getLogs().any { it.msg.endsWith("index.m3u8?token=****") })
        assertFalse(ShadowLog.getLogs().any { "secret" in it.msg })
    }

    @Test
    fun failuresCountDownThenShowOffAirUntilTheStreamIsBack() {
        store.saveConfig(1, origin.url)
        controller.setup()
        assertTrue(waitUntil(speed = 1) { playing() })
        origin.onAir = false
        assertTrue(waitUntil(speed = 1) { shown(R.id.slate) })
        assertTrue(text(R.id.status_text), text(R.id.status_text).matches(Regex("Reconnecting in [12] s \\(attempt 1\\)")))
        assertEquals(string(R.string.reason_http), text(R.id.reason_text))
        assertTrue(waitUntil(speed = 2) { text(R.id.status_text) == string(R.string.status_off_air) })
        assertEquals(string(R.string.reason_off_air), text(R.id.reason_text))
        origin.onAir = true
        assertTrue(waitUntil(speed = 1) { playing() })
    }

    @Test
    fun pairingShowsTheCodeUntilLinkedThenNotConfigured() {
        controller.setup()
        assertTrue(waitUntil { shown(R.id.pairing_code) })
        assertEquals(string(R.string.status_pairing), text(R.id.status_text))
        assertNotNull(server.link(text(R.id.pairing_code)))
        assertTrue(waitUntil { text(R.id.status_text) == string(R.string.status_not_configured) })
        assertNotNull(store.deviceToken)
        assertFalse(shown(R.id.pairing_code))
        assertFalse(shown(R.id.spinner))
    }

    @Test
    fun heartbeatReportsTheBoxAndPlaysTheAssignedStream() {
        val box = pairBox()
        controller.setup()
        assertTrue(waitUntil { report() != null })
        val report = report()!!
        assertEquals(BuildConfig.VERSION_NAME, report.getString("appVersion"))
        assertTrue(report.getString("model").isNotBlank() && report.getString("androidVersion").isNotBlank())
        assertEquals("NotConfigured", report.getString("playbackState"))
        assertEquals(0, report.getInt("appliedConfigVersion"))
        server.assign(box, origin.url)
        assertTrue(waitUntil { store.configVersion == 1 })
        assertEquals(origin.url, store.streamUrl)
        assertTrue(waitUntil(speed = 1) { playing() })
        assertTrue(waitUntil { report()!!.getString("playbackState") == "Playing" })
        assertEquals(1, report()!!.getInt("appliedConfigVersion"))
    }

    @Test
    fun commandsAreCarriedOutAndAcked() {
        val box = pairBox()
        controller.setup()
        val ids = listOf("restart_playback", "refresh_config", "switch_channel").map { server.command(box, it)!! }
        val acks = { server.boxes().getJSONObject(0).getJSONArray("acks") }
        assertTrue(waitUntil { acks().length() == 3 })
        val byId = (0 until 3).associate { acks().getJSONObject(it).let { ack -> ack.getString("id") to ack } }
        assertEquals("No stream is set on this TV", byId.getValue(ids[0]).getString("message"))
        assertTrue(byId.getValue(ids[1]).getBoolean("ok"))
        assertFalse(byId.getValue(ids[2]).getBoolean("ok"))
        assertEquals("This app version doesn't know that command", byId.getValue(ids[2]).getString("message"))
    }

    @Test
    fun removingTheBoxReturnsItToPairing() {
        val box = pairBox()
        store.saveConfig(1, origin.url)
        controller.setup()
        assertTrue(waitUntil { report() != null })
        server.remove(box)
        assertTrue(waitUntil { shown(R.id.pairing_code) })
        assertNull(store.deviceToken)
        assertNull(store.streamUrl)
        assertEquals(string(R.string.status_pairing), text(R.id.status_text))
    }

    @Test
    fun comingBackShowsTheIntroWhichHandsBackToThePlayer() {
        store.saveConfig(1, origin.url)
        val player = controller.setup().get()
        val view = player.findViewById<PlayerView>(R.id.player_view)
        controller.pause().stop()
        assertNull(view.player)
        controller.restart()
        val toIntro = shadowOf(player).nextStartedActivity
        assertEquals(IntroActivity::class.java.name, toIntro.component?.className)
        assertNull(view.player)
        controller.resume().pause().stop()
        val intro = Robolectric.buildActivity(IntroActivity::class.java, toIntro).setup().get()
        intro.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER))
        val back = shadowOf(intro).nextStartedActivity
        controller.newIntent(back).restart().resume()
        assertNull(shadowOf(player).nextStartedActivity)
        assertNotNull(view.player)
        assertTrue(waitUntil(speed = 1) { playing() })
    }

    companion object {
        private lateinit var origin: StreamOrigin

        @BeforeClass @JvmStatic
        fun startOrigin() {
            origin = StreamOrigin()
        }

        @AfterClass @JvmStatic
        fun stopOrigin() = origin.stop()
    }
}
