package com.brasara.tv.player

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.media3.ui.PlayerView
import com.brasara.tv.BuildConfig
import com.brasara.tv.R
import com.brasara.tv.core.playback.FailureKind
import com.brasara.tv.core.playback.RecoveryController
import com.brasara.tv.manage.DeviceStore
import com.brasara.tv.manage.ManagementClient

/**
 * Full-screen activity that plays the live stream, keeps the screen on and
 * shows a status slate whenever the stream is not playing.
 *
 * Host actions come in from remote management commands; everything else is
 * left to [LivePlayer] and [RecoveryController].
 */
class PlayerActivity : Activity(), ManagementClient.Listener {

    private lateinit var live: LivePlayer
    private var management: ManagementClient? = null
    private var needsIntro = false
    private lateinit var playerView: PlayerView
    private lateinit var slate: View
    private lateinit var spinner: View
    private lateinit var statusText: TextView
    private lateinit var reasonText: TextView
    private lateinit var debugText: TextView
    private lateinit var pairingCodeText: TextView

    private lateinit var store: DeviceStore
    private lateinit var streamSource: StreamSource

    /**
     * The short pairing code shown while the TV waits to be added in the portal.
     * Null when no code has been reported yet.
     */
    private var pairingCode: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keep the TV itself from dimming or locking while it sits unattended.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_player)

        playerView = findViewById(R.id.player_view)
        slate = findViewById(R.id.slate)
        spinner = findViewById(R.id.spinner)
        statusText = findViewById(R.id.status_text)
        reasonText = findViewById(R.id.reason_text)
        debugText = findViewById<TextView>(R.id.debug_text).apply { visibility = View.GONE }
        pairingCodeText = findViewById(R.id.pairing_code)

        store = DeviceStore(this)
        // Pair + manage when a management URL is configured.
        val managed = BuildConfig.MANAGEMENT_URL.isNotEmpty()
        if (managed) {
            management = ManagementClient(store, this)
        }
        // Play the server-assigned stream when managed.
        streamSource = StreamSource(
            this,
            if (managed) store::streamUrl else null,
        ).also { it.applyIntent(intent) }

        // The player reports every status change through render.
        live = LivePlayer(this, ::render).also { it.bindView(playerView) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so getIntent returns it from now on.
        setIntent(intent)
        streamSource.applyIntent(intent)
        // A new intent switches to the re-resolved URL at once rather than on the next start.
        live.play(streamSource.currentUrl())
    }

    /**
     * True while the device is managed but has no device token yet, i.e. it
     * still has to be claimed in the portal.
     */
    private val awaitingPairing: Boolean
        get() = management != null && store.deviceToken == null

    // --- ManagementClient.Listener --------------------------------------------------

    /** Show the code the operator enters in the portal. */
    override fun onPairingCode(code: String?) {
        pairingCode = code
        // Redraw with the current status so the code appears without waiting for a player change.
        render(live.status)
    }

    /** The device was claimed: the pairing code is no longer needed. */
    override fun onPaired() {
        pairingCode = null
        render(live.status)
    }

    /** Enrollment was cleared: drop the code and play whatever the source resolves now. */
    override fun onUnpaired() {
        pairingCode = null
        live.play(streamSource.currentUrl())
    }

    /** The assigned stream changed server-side: re-resolve the URL and play it now. */
    override fun onStreamChanged(url: String) {
        live.play(streamSource.currentUrl())
    }

    /** Execute a remote management command. Returns an error message, or null on success. */
    override fun onCommand(type: String): String? = when (type) {
        "restart_playback" -> { if (live.restart()) null else "No stream is set on this TV" }
        "reload_stream" -> { if (live.reload()) null else "No stream is set on this TV" }
        "refresh_config" -> null
        else -> "This app version doesn't know that command"
    }

    override fun onStart() {
        super.onStart()
        hideSystemUi()
        // A just-completed intro clears the flag; otherwise, after a stop, the
        // intro is shown before playback resumes.
        if (IntroActivity.consumeCompleted()) {
            // This runs before the needsIntro check, so returning from a finished intro starts
            // playback instead of relaunching it.
            needsIntro = false
        }
        if (needsIntro) {
            startActivity(Intent(this, IntroActivity::class.java))
        } else {
            live.start()
            live.play(streamSource.currentUrl())
            // Management runs alongside playback.
            management?.start()
        }
    }

    override fun onStop() {
        // Management stops before the player, so no command or report runs against a stopped
        // player.
        management?.stop()
        live.stop()
        // Show the intro again on the next start, unless this is only a
        // configuration change.
        if (!isChangingConfigurations) {
            needsIntro = true
        }
        super.onStop()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Re-apply on focus regain, because these system UI flags can be cleared while another
        // window held focus.
        if (hasFocus) hideSystemUi()
    }

    fun render(status: PlayerStatus) {
        reportToServer(status)
        val playing = status is PlayerStatus.Playing
        slate.visibility = if (playing) View.GONE else View.VISIBLE
        // The spinner shows for every state except NotConfigured, where nothing will happen until
        // a stream is set.
        spinner.visibility = if (status is PlayerStatus.NotConfigured) View.GONE else View.VISIBLE

        when (status) {
            PlayerStatus.Playing -> Unit
            is PlayerStatus.NotConfigured -> {
                statusText.setText(
                    when {
                        // Order matters: unmanaged or already claimed shows "not configured".
                        // Waiting to be claimed without a code yet shows "unreachable".
                        !awaitingPairing -> R.string.status_not_configured
                        pairingCode == null -> R.string.status_pairing_unreachable
                        else -> R.string.status_pairing
                    },
                )
                reasonText.text = ""
            }

            is PlayerStatus.WaitingForNetwork -> {
                statusText.setText(R.string.status_waiting_network)
                reasonText.setText(reasonRes(status.reason))
            }

            PlayerStatus.Connecting -> {
                statusText.setText(R.string.status_connecting)
                reasonText.text = ""
            }

            is PlayerStatus.Reconnecting -> {
                // Off-air is decided from the reason and attempt count together, and it replaces
                // the countdown slate.
                if (RecoveryController.looksOffAir(status.reason, status.attempt)) {
                    // No countdown, no attempt count.
                    statusText.setText(R.string.status_off_air)
                    reasonText.setText(R.string.reason_off_air)
                } else {
                    // Integer division truncates: a retry 2500 ms away shows 2 seconds. Anything
                    // under one second away, or already past, gives 0 and the "reconnecting now"
                    // text.
                    val seconds =
                        ((status.retryAtMs - SystemClock.elapsedRealtime()) / 1000).toInt()
                    statusText.text = if (seconds > 0) {
                        getString(R.string.status_reconnecting, seconds, status.attempt)
                    } else {
                        getString(R.string.status_reconnecting_now)
                    }
                    reasonText.setText(reasonRes(status.reason))
                }
            }
        }

        // The pairing code is only shown while the device waits to be claimed.
        pairingCodeText.text = pairingCode
        // The code is visible only when all three hold, so a stale code never shows over a live or
        // reconnecting screen.
        pairingCodeText.visibility =
            if (status is PlayerStatus.NotConfigured && awaitingPairing && pairingCode != null) {
                View.VISIBLE
            } else {
                View.GONE
            }
    }

    /**
     * Mirror playback state and the last failure reason to the server. A report
     * is requested only when the state changes. No-op when unmanaged.
     */
    private fun reportToServer(status: PlayerStatus) {
        val mgmt = management ?: return
        // Only the class name is compared, so a new attempt count or reason inside Reconnecting
        // does not trigger another report.
        val state = status::class.java.simpleName
        // The change check reads the previous value, so it must come before playbackState is
        // overwritten.
        val changed = state != mgmt.playbackState
        mgmt.playbackState = state
        val reason = when (status) {
            is PlayerStatus.Reconnecting -> status.reason
            is PlayerStatus.WaitingForNetwork -> status.reason
            else -> null
        }
        // lastError is set only when a reason exists, so the last failure stays reported after
        // playback recovers.
        if (reason != null) mgmt.lastError = getString(reasonRes(reason))
        if (changed) mgmt.reportSoon()
    }

    /**
     * Plain-words reason string for a failure kind.
     */
    private fun reasonRes(reason: FailureKind): Int = when (reason) {
        FailureKind.NETWORK -> R.string.reason_network
        FailureKind.URL_REJECTED -> R.string.reason_url_rejected
        FailureKind.HTTP_ERROR -> R.string.reason_http
        FailureKind.BAD_STREAM -> R.string.reason_bad_stream
        FailureKind.DECODER -> R.string.reason_decoder
        // Both kinds share one message for the viewer.
        FailureKind.STALLED, FailureKind.BEHIND_LIVE_WINDOW -> R.string.reason_stalled
        FailureKind.STREAM_ENDED -> R.string.reason_ended
        FailureKind.UNKNOWN -> R.string.reason_unknown
    }

    private fun hideSystemUi() {
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_FULLSCREEN
            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On API 28+ this lets content extend into the display cutout area.
            window.attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
    }
}
