package com.brasara.tv.manage

import android.os.SystemClock
import com.brasara.tv.ScriptedServer
import com.brasara.tv.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ManagementClientTest {
    private val store = DeviceStore(RuntimeEnvironment.getApplication())
    private val codes = mutableListOf<String?>()
    private lateinit var server: ScriptedServer
    private lateinit var client: ManagementClient

    private val listener = object : ManagementClient.Listener {
        override fun onPairingCode(code: String?) { codes += code }
        override fun onPaired() {}
        override fun onStreamChanged(url: String) {}
        override fun onCommand(type: String): String? = "not here"
        override fun onUnpaired() {}
    }

    private fun start(vararg answers: Pair<Int, String>) {
        server = ScriptedServer(*answers)
        client = ManagementClient(store, listener, ManagementApi(server.url)).also { it.start() }
    }

    /** Looper time at which the next request arrives. */
    private fun nextRequestAt(speed: Int = 5): Long {
        val count = server.sent().size
        assertTrue(waitUntil(400_000, speed) { server.sent().size > count })
        return SystemClock.uptimeMillis()
    }

    private fun beat(intervalSec: Int, commands: String = "") =
        200 to """{"heartbeatIntervalSec":$intervalSec,"commands":[$commands]}"""

    @After
    fun stop() {
        client.stop()
        server.stop()
    }

    @Test
    fun pairingKeepsItsCodeThroughAMalformedReplyStartsOverOn410AndDropsItWhenTheServerFails() {
        fun pairing(code: String) = 200 to """{"code":"$code","pollToken":"$code","pollIntervalSec":1}"""
        start(pairing("AAA111"), 200 to "not json", 410 to "", pairing("BBB222"), 503 to "", pairing("CCC333"))
        assertTrue(waitUntil(60_000) { codes.size == 4 })
        assertEquals(listOf("AAA111", "BBB222", null, "CCC333"), codes)
        val paths = server.sent().map { it.substringBefore(' ').substringAfterLast('/') + it.substringAfter("pollToken\":\"", "").take(6) }
        assertEquals(listOf("start", "pollAAA111", "pollAAA111", "start", "pollBBB222", "start"), paths)
    }

    @Test
    fun acksRideTheHeartbeatsUntilOneGetsA200() {
        store.savePairing("token")
        start(beat(5, """{"id":"c1","type":"dance"}"""), 500 to "", beat(5), beat(5))
        assertTrue(waitUntil { server.sent().size == 4 })
        val acks = server.sent().map { """{"id":"c1","ok":false,"message":"not here"}""" in it }
        assertEquals(listOf(false, true, true, false), acks)
    }

    @Test
    fun theNextBeatComes2SecondsAfterAChangeElseAfterTheIntervalClampedTo5To300Seconds() {
        store.savePairing("token")
        val change = 200 to """{"heartbeatIntervalSec":1,"config":{"version":2,"streamUrl":"http://h/x"},"commands":[]}"""
        start(change, beat(1), beat(600), beat(20))
        val gaps = listOf(5, 5, 5, 50).map { nextRequestAt(it) }.zipWithNext { a, b -> b - a }
        assertEquals(2, store.configVersion)
        assertTrue("$gaps", gaps[0] in 1_800..2_600 && gaps[1] in 4_800..5_600 && gaps[2] in 299_000..305_000)
    }

    @Test
    fun aReportSoonWaits5SecondsAfterTheLastCheckInAtMost() {
        store.savePairing("token")
        start(beat(300), beat(300), beat(300))
        val first = nextRequestAt()
        client.reportSoon()
        val second = nextRequestAt()
        assertTrue("${second - first}", second - first in 4_800..5_600)
        assertFalse(waitUntil(10_000) { server.sent().size > 2 })
        client.reportSoon()
        val asked = SystemClock.uptimeMillis()
        assertTrue(nextRequestAt() - asked < 500)
    }
}
