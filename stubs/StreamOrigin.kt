/*
 * Stand-in for the broadcaster's stream origin, so that the app has a live stream to play on this
 * machine. Debian's ffmpeg makes the stream: a live HLS of a solid colour, 1 s segments, with no
 * EXT-X-ENDLIST, written in real time into a temporary folder. This serves that folder under /live/
 * and lets an operator take the stream off the air (every request then answers 404) and back:
 *
 *   POST /operator/off-air
 *   POST /operator/on-air
 *
 * Start it on its own with
 *   mvn -q test-compile exec:java -Dexec.mainClass=stubs.StreamOriginKt -Dport=8091
 * and assign http://127.0.0.1:8091/live/index.m3u8 to a box.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files

class StreamOrigin(port: Int = 0) {
    private val dir: File = Files.createTempDirectory("origin").toFile()
    private val playlist = File(dir, "index.m3u8")
    private val ffmpeg: Process = ProcessBuilder(
        "ffmpeg", "-v", "error", "-re",
        "-f", "lavfi", "-i", "color=c=0x1E6FD9:s=160x90:r=25",
        "-c:v", "libx264", "-preset", "ultrafast", "-g", "25", "-pix_fmt", "yuv420p",
        "-f", "hls", "-hls_time", "1", "-hls_list_size", "6", "-hls_flags", "delete_segments+temp_file",
        playlist.path,
    ).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    @Volatile
    var onAir = true

    val url: String get() = "http://127.0.0.1:${server.address.port}/live/index.m3u8"

    init {
        server.createContext("/live/") { exchange ->
            exchange.use {
                val file = File(dir, it.requestURI.path.substringAfterLast('/'))
                val bytes = if (onAir && file.isFile) file.readBytes() else null
                if (bytes == null) {
                    it.sendResponseHeaders(404, -1)
                } else {
                    val type = if (file.name.endsWith(".m3u8")) "application/vnd.apple.mpegurl" else "video/mp2t"
                    it.responseHeaders.set("Content-Type", type)
                    it.sendResponseHeaders(200, bytes.size.toLong())
                    it.responseBody.write(bytes)
                }
            }
        }
        server.createContext("/operator/") { exchange ->
            exchange.use {
                when (it.requestURI.path) {
                    "/operator/off-air" -> onAir = false
                    "/operator/on-air" -> onAir = true
                }
                val bytes = "{\"onAir\":$onAir}\n".toByteArray()
                it.sendResponseHeaders(200, bytes.size.toLong())
                it.responseBody.write(bytes)
            }
        }
        server.start()
        Runtime.getRuntime().addShutdownHook(Thread { ffmpeg.destroy() })
        // The first segment takes about a second of real time.
        val deadline = System.currentTimeMillis() + 15_000
        while (!playlist.isFile && ffmpeg.isAlive && System.currentTimeMillis() < deadline) Thread.sleep(50)
        check(playlist.isFile) { "ffmpeg made no stream" }
    }

    fun stop() {
        server.stop(0)
        ffmpeg.destroy()
        ffmpeg.waitFor()
        dir.deleteRecursively()
    }
}

fun main() {
    val origin = StreamOrigin(Integer.getInteger("port", 8091))
    println("Stream origin stand-in: ${origin.url}")
}
