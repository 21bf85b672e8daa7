/*
 * Stand-in for the management server, so that the app can be run and tested on this machine. It is
 * not the real server: it answers the device protocol that ManagementApi speaks (pairing, heartbeat)
 * and gives an operator the calls that the protocol implies, as plain HTTP:
 *
 *   POST /operator/link?code=K7Q2XM              links a pairing code shown on a TV; answers the box id
 *   POST /operator/assign?box=1&url=http://...   assigns a stream (a new config version)
 *   POST /operator/command?box=1&type=reload_stream
 *   POST /operator/remove?box=1                  removes the box; its token is refused from then on
 *   GET  /operator/boxes                         the boxes, their last report and the acks received
 *
 * Everything is kept in memory. Start it on its own with
 *   mvn -q test-compile exec:java -Dexec.mainClass=stubs.ManagementServerKt -Dport=8090
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class ManagementServer(
    port: Int = 0,
    private val codeLifetimeMs: Long = 600_000L,
    private val pollIntervalSec: Int = 5,
    private val heartbeatIntervalSec: Int = 20,
) {
    private class Box(val id: Int, val token: String) {
        var report: JSONObject? = null
        val acks = JSONArray()
        var configVersion = 0
        var streamUrl: String? = null
        val commands = ArrayDeque<JSONObject>()
    }

    private class Pairing(val code: String, val expiresAtMs: Long) {
        /** Set when an operator links the code. */
        var deviceToken: String? = null
    }

    /** Pairings in progress, by poll token. */
    private val pairings = HashMap<String, Pairing>()
    private val boxes = LinkedHashMap<Int, Box>()
    private var lastBoxId = 0
    private val random = SecureRandom()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    fun stop() = server.stop(0)

    // --- The device protocol -------------------------------------------------------------

    @Synchronized
    fun startPairing(): JSONObject {
        var code: String
        do {
            code = (1..CODE_LENGTH).map { CODE_CHARS[random.nextInt(CODE_CHARS.length)] }.joinToString("")
        } while (pairings.values.any { it.code == code })
        val pollToken = UUID.randomUUID().toString()
        pairings[pollToken] = Pairing(code, System.currentTimeMillis() + codeLifetimeMs)
        return JSONObject().put("code", code).put("pollToken", pollToken).put("pollIntervalSec", pollIntervalSec)
    }

    /** 410 for an expired or unknown poll token; 200 pending or paired otherwise. */
    @Synchronized
    fun pollPairing(pollToken: String): Pair<Int, JSONObject> {
        val pairing = pairings[pollToken] ?: return GONE to JSONObject().put("error", "unknown pairing")
        val token = pairing.deviceToken
        if (token != null) {
            pairings.remove(pollToken)
            return OK to JSONObject().put("status", "paired").put("deviceToken", token)
        }
        if (System.currentTimeMillis() >= pairing.expiresAtMs) {
            pairings.remove(pollToken)
            return GONE to JSONObject().put("error", "pairing expired")
        }
        return OK to JSONObject().put("status", "pending")
    }

    /** 401 for an unknown or removed token; else records the report and acks and answers. */
    @Synchronized
    fun heartbeat(token: String?, body: JSONObject): Pair<Int, JSONObject> {
        val box = boxes.values.firstOrNull { it.token == token }
            ?: return UNAUTHORIZED to JSONObject().put("error", "unknown device")
        val acks = body.remove("acks") as? JSONArray ?: JSONArray()
        for (i in 0 until acks.length()) box.acks.put(acks.get(i))
        box.report = body
        val reply = JSONObject()
            .put("heartbeatIntervalSec", heartbeatIntervalSec)
            .put("commands", JSONArray(box.commands.toList()))
        box.commands.clear()
        val url = box.streamUrl
        if (url != null && body.optInt("appliedConfigVersion") < box.configVersion) {
            reply.put("config", JSONObject().put("version", box.configVersion).put("streamUrl", url))
        }
        return OK to reply
    }

    // --- The operator's side -------------------------------------------------------------

    /** Links a code that a TV shows; the box id, or null for no such code in its lifetime. */
    @Synchronized
    fun link(code: String): Int? {
        val now = System.currentTimeMillis()
        val pairing = pairings.values.firstOrNull {
            it.code.equals(code.trim(), ignoreCase = true) && it.deviceToken == null && now < it.expiresAtMs
        } ?: return null
        val box = Box(++lastBoxId, UUID.randomUUID().toString())
        boxes[box.id] = box
        pairing.deviceToken = box.token
        return box.id
    }

    /** The new config version, or null for no such box. */
    @Synchronized
    fun assign(boxId: Int, streamUrl: String): Int? {
        val box = boxes[boxId] ?: return null
        box.streamUrl = streamUrl
        return ++box.configVersion
    }

    /** The queued command's id, or null for no such box. */
    @Synchronized
    fun command(boxId: Int, type: String): String? {
        val box = boxes[boxId] ?: return null
        val id = UUID.randomUUID().toString()
        box.commands.addLast(JSONObject().put("id", id).put("type", type))
        return id
    }

    @Synchronized
    fun remove(boxId: Int): Boolean = boxes.remove(boxId) != null

    @Synchronized
    fun boxes(): JSONArray = JSONArray(boxes.values.map {
        JSONObject()
            .put("box", it.id)
            .put("configVersion", it.configVersion)
            .put("streamUrl", it.streamUrl ?: JSONObject.NULL)
            .put("report", it.report ?: JSONObject.NULL)
            .put("acks", it.acks)
    })

    // --- HTTP ----------------------------------------------------------------------------

    private fun handle(exchange: HttpExchange) {
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val box = query["box"]?.toIntOrNull() ?: -1
        val (code, reply) = when ("${exchange.requestMethod} ${exchange.requestURI.path}") {
            "POST /device/v1/pairing/start" -> OK to startPairing()
            "POST /device/v1/pairing/poll" -> pollPairing(body(exchange).optString("pollToken"))
            "POST /device/v1/heartbeat" -> heartbeat(
                exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer "),
                body(exchange),
            )
            "POST /operator/link" -> found(link(query["code"].orEmpty())) { JSONObject().put("box", it) }
            "POST /operator/assign" -> found(assign(box, query["url"].orEmpty())) { JSONObject().put("version", it) }
            "POST /operator/command" -> found(command(box, query["type"].orEmpty())) { JSONObject().put("id", it) }
            "POST /operator/remove" -> found(if (remove(box)) box else null) { JSONObject().put("box", it) }
            "GET /operator/boxes" -> OK to boxes()
            else -> NOT_FOUND to JSONObject().put("error", "no such call")
        }
        val bytes = (reply.toString() + "\n").toByteArray()
        exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun body(exchange: HttpExchange): JSONObject =
        JSONObject(exchange.requestBody.bufferedReader().readText().ifBlank { "{}" })

    private fun <T : Any> found(value: T?, reply: (T) -> JSONObject): Pair<Int, Any> =
        if (value == null) NOT_FOUND to JSONObject().put("error", "not found") else OK to reply(value)

    private companion object {
        const val OK = 200
        const val UNAUTHORIZED = 401
        const val NOT_FOUND = 404
        const val GONE = 410
        const val CODE_LENGTH = 6
        /** No 0/O or 1/I, which read alike on a TV. */
        const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    }
}

fun main() {
    val server = ManagementServer(
        port = Integer.getInteger("port", 8090),
        codeLifetimeMs = Integer.getInteger("codeLifetimeSec", 600) * 1000L,
        pollIntervalSec = Integer.getInteger("pollIntervalSec", 5),
        heartbeatIntervalSec = Integer.getInteger("heartbeatIntervalSec", 20),
    )
    println("Management stand-in on ${server.url}")
}
