package com.brasara.tv.manage

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * HTTP client for the signage device protocol.
 *
 * Synchronous: call it from a background thread/coroutine,
 * never the main thread.
 */
class ManagementApi(private val baseUrl: String) {

    /** What the device reports about itself; sent every heartbeat. */
    data class Report(
        val model: String,
        val androidVersion: String,
        val appVersion: String,
        val playbackState: String,
        val lastError: String?,
        val appliedConfigVersion: Int
    )

    /** A command the device finished handling, reported back with the heartbeat. */
    data class Ack(val id: String, val ok: Boolean, val message: String?)

    data class Pairing(
        val code: String,
        val pollToken: String,
        val pollIntervalSec: Int
    )

    sealed interface PairingPoll {
        /** The code has not been linked yet. */
        data object Pending : PairingPoll

        /** Linked; carries the device token for later heartbeats. */
        data class Paired(val deviceToken: String) : PairingPoll

        /** The pairing expired (HTTP 410): pairing has to start over. */
        data object Expired : PairingPoll
    }

    data class Config(val version: Int, val streamUrl: String)

    /** A remote command awaiting execution; executing and acking it is the caller's job. */
    data class Command(val id: String, val type: String)

    sealed interface Heartbeat {
        data class Ok(
            val intervalSec: Int,
            val config: Config?,
            val commands: List<Command>
        ) : Heartbeat

        /** The server rejected the device token (HTTP 401). */
        data object Unregistered : Heartbeat
    }

    /** Starts pairing; the returned [Pairing.code] is what gets linked on the server side. */
    fun startPairing(report: Report): Pairing {
        val body = postJson("/device/v1/pairing/start", deviceInfo(report))
            .expectOk()
        return Pairing(
            code = body.getString("code"),
            pollToken = body.getString("pollToken"),
            pollIntervalSec = body.getInt("pollIntervalSec")
        )
    }

    /** Asks whether the pairing code has been linked yet. */
    fun pollPairing(pollToken: String): PairingPoll {
        val response = postJson(
            "/device/v1/pairing/poll",
            JSONObject().put("pollToken", pollToken)
        )
        // Checked before expectOk, which throws on every non-2xx code, so 410 would otherwise
        // surface as an IOException.
        if (response.code == 410) return PairingPoll.Expired
        val body = response.expectOk()
        // Any status other than "paired" counts as pending.
        return if (body.getString("status") == "paired") {
            PairingPoll.Paired(body.getString("deviceToken"))
        } else {
            PairingPoll.Pending
        }
    }

    fun heartbeat(token: String, report: Report, acks: List<Ack>): Heartbeat {
        val body = deviceInfo(report)
            .put("playbackState", report.playbackState)
            .put("lastError", report.lastError ?: JSONObject.NULL)
            .put("appliedConfigVersion", report.appliedConfigVersion)
            .put(
                "acks",
                JSONArray(acks.map {
                    JSONObject()
                        .put("id", it.id)
                        .put("ok", it.ok)
                        .put("message", it.message ?: JSONObject.NULL)
                })
            )
        val response = postJson("/device/v1/heartbeat", body, token)
        // Same ordering as in pollPairing: 401 must be caught before expectOk throws on it.
        if (response.code == 401) return Heartbeat.Unregistered
        val json = response.expectOk()
        // A missing or non-object "config" yields null, meaning no config is carried in this
        // response.
        val config = json.optJSONObject("config")?.let {
            Config(it.getInt("version"), it.getString("streamUrl"))
        }
        // "commands" is required: if it is absent, getJSONArray throws JSONException. An empty
        // array gives an empty list.
        val commands = json.getJSONArray("commands").let { array ->
            (0 until array.length()).map { index ->
                val command = array.getJSONObject(index)
                Command(command.getString("id"), command.getString("type"))
            }
        }
        return Heartbeat.Ok(
            intervalSec = json.getInt("heartbeatIntervalSec"),
            config = config,
            commands = commands
        )
    }

    private fun deviceInfo(report: Report) = JSONObject()
        .put("model", report.model)
        .put("androidVersion", report.androidVersion)
        .put("appVersion", report.appVersion)

    private fun postJson(
        path: String,
        body: JSONObject,
        deviceToken: String? = null
    ): Response {
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        try {
            connection.apply {
                requestMethod = "POST"
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                if (deviceToken != null) {
                    setRequestProperty("Authorization", "Bearer $deviceToken")
                }
            }
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            val code = connection.responseCode
            // Error bodies come from errorStream, which can be null; orEmpty turns that into "".
            // Codes 300 to 399 read inputStream but still fail in expectOk.
            val text = (if (code < 400) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
            return Response(code, text)
        } finally {
            // Runs on both success and exception, so a failed request never leaves the connection
            // open.
            connection.disconnect()
        }
    }

    private class Response(val code: Int, val text: String) {
        fun expectOk(): JSONObject {
            // JSONObject throws JSONException, not IOException, on an empty or malformed 2xx body.
            if (code !in 200..299) throw IOException("Server answered $code")
            return JSONObject(text)
        }
    }

    private companion object {
        /**
         * Applies separately to connecting and to reading, so one call can wait about 30 s.
         */
        const val TIMEOUT_MS = 15_000
    }
}
