package com.brasara.tv

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * Moves the paused main looper [speed] times as fast as real time until [done] holds. False when
 * [maxMs] of looper time pass first.
 */
fun waitUntil(maxMs: Long = 30_000, speed: Int = 5, done: () -> Boolean): Boolean {
    var waited = 0L
    while (!done()) {
        if (waited >= maxMs) return false
        Thread.sleep(STEP_MS)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS * speed))
        waited += STEP_MS * speed
    }
    return true
}

private const val STEP_MS = 20L

/** A server that gives the answers a test lines up, in order, and keeps what it was sent. */
class ScriptedServer(vararg answers: Pair<Int, String>) {
    private val answers = ArrayDeque(answers.toList())
    private val requests = mutableListOf<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            exchange.use {
                val (code, body) = synchronized(this@ScriptedServer) {
                    requests += "${it.requestURI.path} ${it.requestBody.bufferedReader().readText()}"
                    this@ScriptedServer.answers.removeFirstOrNull() ?: (500 to "")
                }
                val bytes = body.toByteArray()
                it.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                it.responseBody.write(bytes)
            }
        }
        start()
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    @Synchronized fun sent(): List<String> = requests.toList()

    fun stop() = server.stop(0)
}
