package com.brasara.tv.manage

import com.brasara.tv.ScriptedServer
import java.io.IOException
import org.json.JSONException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ManagementApiTest {
    private val report = ManagementApi.Report("Box X1", "15", "0.3.0", "Playing", null, 3)
    private lateinit var server: ScriptedServer

    private fun api(vararg answers: Pair<Int, String>) = ManagementApi(ScriptedServer(*answers).also { server = it }.url)

    @After
    fun stop() = server.stop()

    @Test
    fun pollingTellsPendingPairedAndExpiredApart() {
        val api = api(200 to """{"status":"pending"}""", 200 to """{"status":"paired","deviceToken":"t1"}""", 410 to "")
        assertEquals(ManagementApi.PairingPoll.Pending, api.pollPairing("p"))
        assertEquals(ManagementApi.PairingPoll.Paired("t1"), api.pollPairing("p"))
        assertEquals(ManagementApi.PairingPoll.Expired, api.pollPairing("p"))
    }

    @Test
    fun heartbeatReadsTheReplyAndA401() {
        val api = api(
            200 to """{"heartbeatIntervalSec":30,"config":{"version":4,"streamUrl":"http://h/x.m3u8"},"commands":[{"id":"c1","type":"reload_stream"}]}""",
            200 to """{"heartbeatIntervalSec":30,"commands":[]}""",
            401 to "",
        )
        val beat = api.heartbeat("t1", report, listOf(ManagementApi.Ack("c0", false, "nope"))) as ManagementApi.Heartbeat.Ok
        assertEquals(ManagementApi.Heartbeat.Ok(30, ManagementApi.Config(4, "http://h/x.m3u8"), listOf(ManagementApi.Command("c1", "reload_stream"))), beat)
        val sent = server.sent().single()
        assertTrue(sent, sent.startsWith("/device/v1/heartbeat "))
        assertTrue(sent, """"acks":[{"id":"c0","ok":false,"message":"nope"}]""" in sent && """"appliedConfigVersion":3""" in sent)
        assertNull((api.heartbeat("t1", report, emptyList()) as ManagementApi.Heartbeat.Ok).config)
        assertEquals(ManagementApi.Heartbeat.Unregistered, api.heartbeat("t1", report, emptyList()))
    }

    @Test
    fun aReplyWithoutCommandsOrANon2xxAnswerFails() {
        val api = api(200 to """{"heartbeatIntervalSec":30}""", 500 to "")
        assertThrows(JSONException::class.java) { api.heartbeat("t1", report, emptyList()) }
        assertThrows(IOException::class.java) { api.startPairing(report) }
    }
}
