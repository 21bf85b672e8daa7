package com.brasara.tv.manage

import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.util.Log

import com.brasara.tv.BuildConfig

import java.io.IOException

import org.json.JSONException

/**
 * Keeps the box talking to the management server: the device-login dance on
 * first contact, then a steady heartbeat whose reply carries any stream change
 * and any queued commands. All of it runs on one background [HandlerThread];
 * [Listener] calls come back on the main thread and must do nothing more
 * than act.
 */
class ManagementClient(
    private val store: DeviceStore,
    private val listener: Listener,
    private val api: ManagementApi = ManagementApi(BuildConfig.MANAGEMENT_URL),
) {

    /** What the UI must reflect. All callbacks are delivered on the main thread. */
    interface Listener {
        /** A fresh pairing code to show, or null once the code is no longer valid. */
        fun onPairingCode(code: String?)

        /** The device just claimed the station; switch to waiting for the stream. */
        fun onPaired()

        /** The dashboard handed the box a (new) stream URL and said play. */
        fun onStreamChanged(url: String)

        /** A dashboard command to carry out. Should not block. The returned
         * string is the error to report back, or null on success. */
        fun onCommand(type: String): String?

        /** The box was removed on the dashboard - back to the pairing screen. */
        fun onUnpaired()
    }

    private val main = Handler(Looper.getMainLooper())
    private var thread: HandlerThread? = null
    private var worker: Handler? = null
    private var loop: Runnable? = null

    /**
     * Null means no code is outstanding, so the next pairing tick asks the server for a fresh one.
     */
    private var pollToken: String? = null       // pairing in progress
    private var lastCheckInMs = 0L

    // Written from the main thread (player state changes), read by the worker.
    @Volatile var playbackState: String = "Connecting"
    @Volatile var lastError: String? = null

    private var intervalMs = DEFAULT_INTERVAL_MS
    /**
     * Used only until startPairing supplies the server's poll interval.
     */
    private var pollDelayMs = RETRY_MS

    /** Lifecycle acks not yet confirmed by a successful check-in. Touched
     * only from the worker thread: grows when a command finishes, shrinks
     * once a heartbeat carrying them gets a 200 back - anything the
     * transport dropped rides again next beat. */
    private val pendingAcks = mutableListOf<ManagementApi.Ack>()

    fun start() {
        // A second start while running does nothing, so only one loop and thread ever exist.
        if (thread != null) return
        val t = HandlerThread("management").apply { start() }
        thread = t
        val h = Handler(t.looper)
        worker = h
        val r = object : Runnable {
            override fun run() = step(h, this)
        }
        loop = r
        h.post(r)
    }

    fun stop() {
        thread?.quit()
        thread = null
        worker = null
        loop = null
        // Drops listener callbacks that were posted but not yet run; onMain also checks thread at
        // delivery time.
        main.removeCallbacksAndMessages(null)
    }

    /** Nudge a report out now (player just stalled or recovered) - but never
     * sooner than [MIN_GAP_MS] after the last check-in, so a flapping stream
     * cannot turn into a request storm against the server. */
    fun reportSoon() {
        val h = worker ?: return
        val r = loop ?: return
        h.post {
            if (store.deviceToken == null) return@post  // not paired yet
            // For example, last check-in at 10_000 and now 12_000 gives a wait of 3_000; an older
            // check-in gives a negative wait, which runs at once.
            val wait = lastCheckInMs + MIN_GAP_MS - SystemClock.elapsedRealtime()
            // Replaces the pending tick rather than adding one, so the loop never runs twice in
            // parallel.
            h.removeCallbacks(r)
            h.postDelayed(r, wait.coerceAtLeast(0))
        }
    }

    /** One tick of the loop: pairing while unpaired, heartbeat once joined.
     * Schedules the next tick by posting itself again. */
    private fun step(h: Handler, self: Runnable) {
        val delay = try {
            if (store.deviceToken == null) pairStep() else heartbeatStep()
        } catch (e: IOException) {
            Log.w(TAG, "Server not reachable: ${e.message}")
            // Only an unreachable server drops the pairing code; a malformed reply keeps polling
            // the same code.
            onUnreachable()
            RETRY_MS
        } catch (e: JSONException) {
            Log.w(TAG, "Unexpected server reply", e)
            RETRY_MS
        }
        // Keeps exactly one pending copy of the loop, even if a tick was already queued.
        h.removeCallbacks(self)
        h.postDelayed(self, delay)
    }

    /** The server could not be reached while pairing: drop the code on
     * screen, so the next tick asks for a fresh one instead of polling the
     * old one. */
    private fun onUnreachable() {
        if (store.deviceToken == null) {
            pollToken = null
            onMain { listener.onPairingCode(null) }
        }
    }

    private fun pairStep(): Long {
        val token = pollToken
        if (token == null) {
            val started = api.startPairing(report())
            pollToken = started.pollToken
            // For example, a poll interval of 5 s gives 5_000 ms between polls.
            pollDelayMs = started.pollIntervalSec * 1000L
            onMain { listener.onPairingCode(started.code) }
            return pollDelayMs
        }
        return when (val poll = api.pollPairing(token)) {
            ManagementApi.PairingPoll.Pending -> pollDelayMs
            ManagementApi.PairingPoll.Expired -> {
                pollToken = null
                0      // ask for a fresh code right away
            }
            is ManagementApi.PairingPoll.Paired -> {
                pollToken = null
                store.savePairing(poll.deviceToken)
                onMain { listener.onPaired() }
                0      // first heartbeat collects any stored assignment
            }
        }
    }

    private fun heartbeatStep(): Long {
        // If the token vanished between checks, return 0 so the next tick goes straight to
        // pairing.
        val deviceToken = store.deviceToken ?: return 0
        // Snapshot the acks this beat carries rather than draining: they
        // leave pendingAcks only on a 200, so a dropped transport cannot
        // lose them.
        val carriedAcks = pendingAcks.take(MAX_ACKS)
        // Stamped before the request, so MIN_GAP_MS counts from the attempt, even a failed one.
        lastCheckInMs = SystemClock.elapsedRealtime()
        return when (
            val beat = api.heartbeat(deviceToken, report(), carriedAcks)
        ) {
            ManagementApi.Heartbeat.Unregistered -> {
                Log.i(TAG, "Removed from the dashboard, pairing again")
                // Clear before notifying, so the next tick sees no token and starts pairing.
                store.clear()
                pendingAcks.clear()
                onMain { listener.onUnpaired() }
                0
            }
            is ManagementApi.Heartbeat.Ok -> {
                // A 200 means the server took these acks; only now do they
                // leave the window (ones produced during this beat stay).
                pendingAcks.removeAll(carriedAcks)
                // Server values are clamped: 1 gives 5_000 ms and 600 gives 300_000 ms.
                intervalMs = beat.intervalSec.coerceIn(5, 300) * 1000L
                beat.config?.let { config ->
                    store.saveConfig(config.version, config.streamUrl)
                    onMain { listener.onStreamChanged(config.streamUrl) }
                }
                // Each command reports back via its ack as soon as it
                // finishes (run on the main thread, the ack then posted back
                // so the ack list only ever grows from the worker thread).
                beat.commands.forEach(::runCommand)
                // Check back soon after any change instead of waiting a full beat.
                if (beat.config != null || beat.commands.isNotEmpty()) {
                    FOLLOW_UP_MS
                } else {
                    intervalMs
                }
            }
        }
    }

    private fun runCommand(command: ManagementApi.Command) {
        onMain {
            val error = listener.onCommand(command.type)
            // After stop() worker is null, so no ack is queued for this command.
            worker?.post {
                pendingAcks.add(
                    ManagementApi.Ack(
                        id = command.id,
                        ok = error == null,
                        message = error,
                    ),
                )
            }
        }
    }

    private fun report() = ManagementApi.Report(
        model = "${Build.MANUFACTURER} ${Build.MODEL}",
        androidVersion = Build.VERSION.RELEASE,
        appVersion = BuildConfig.VERSION_NAME,
        playbackState = playbackState,
        lastError = lastError,
        appliedConfigVersion = store.configVersion,
    )

    /** Delivers only while the client is running: a teardown must not let a
     * late main-thread callback act on a player that is gone. */
    private fun onMain(block: () -> Unit) {
        // thread is read on the main thread at delivery, not when the block was posted.
        main.post { if (thread != null) block() }
    }

    private companion object {
        const val TAG = "G1Manage"
        const val RETRY_MS = 15_000L
        const val DEFAULT_INTERVAL_MS = 20_000L
        const val MIN_GAP_MS = 5_000L
        const val FOLLOW_UP_MS = 2_000L
        /**
         * At most 20 acks ride on one beat; the rest wait for later beats.
         */
        const val MAX_ACKS = 20
    }
}
