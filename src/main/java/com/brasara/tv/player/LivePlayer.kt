/*
 * Plays one HLS stream URL through a lazily built ExoPlayer and restores playback after failures
 * without caller involvement. Player events, a one-second tick and network-regain callbacks all
 * feed handleFailure or load, which ask RecoveryController whether to jump to the live edge or
 * schedule a delayed reload, while each status change is pushed to onStatus. Everything runs on
 * the main-looper handler, so the mutable fields need no locking. Callers must call start() to
 * begin the stall tick and network watch, play() to pick a stream, and stop() to release the
 * player and cancel all pending work.
 */
package com.brasara.tv.player

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView

import com.brasara.tv.BuildConfig
import com.brasara.tv.core.playback.FailureKind
import com.brasara.tv.core.playback.RecoveryAction
import com.brasara.tv.core.playback.RecoveryController
import com.brasara.tv.core.playback.StallDetector
import com.brasara.tv.core.playback.StreamUrl

/**
 * Owns the ExoPlayer instance and its recovery behaviour: it reloads on failure, detects stalls,
 * reacts to network regain, and masks the stream URL in anything it logs.
 */
class LivePlayer(
    private val context: Context,
    private val onStatus: (PlayerStatus) -> Unit,
) {
    /**
     * Every delayed job (reload, stable mark, tick, network reaction) is posted here, so stop()
     * can cancel them all with one call.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val recovery = RecoveryController()
    private val stallDetector = StallDetector(timeoutMs = STALL_TIMEOUT_MS)
    private val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private var player: ExoPlayer? = null
    private var attachedView: PlayerView? = null
    private var streamUrl: String? = null
    private var currentStatus: PlayerStatus = PlayerStatus.Connecting
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    val status: PlayerStatus get() = currentStatus

    private fun setStatus(value: PlayerStatus) {
        currentStatus = value
        onStatus(value)
    }

    /**
     * Kept as a single instance so that removeCallbacks can cancel exactly the pending reload
     * before another is scheduled.
     */
    private val reloadRunnable = Runnable { load() }

    /**
     * Posted when playback starts and removed whenever it stops or fails, so backoff resets only
     * after STABLE_PLAYBACK_MS of unbroken playing.
     */
    private val stableRunnable = Runnable {
        Log.i(TAG, "Playback stable, resetting backoff")
        recovery.onStablePlayback()
    }

    private val listener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            when (playbackState) {
                // Records when buffering began; the tick treats buffering that lasts longer than
                // STALL_TIMEOUT_MS as a stall. READY and IDLE clear that start time, so a
                // recovered or stopped player is never flagged.
                Player.STATE_BUFFERING -> stallDetector.onBuffering(SystemClock.elapsedRealtime())
                Player.STATE_READY -> stallDetector.clear()
                Player.STATE_ENDED -> handleFailure(FailureKind.STREAM_ENDED)
                Player.STATE_IDLE -> stallDetector.clear()
            }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (isPlaying) {
                setStatus(PlayerStatus.Playing)
                handler.removeCallbacks(stableRunnable)
                handler.postDelayed(stableRunnable, STABLE_PLAYBACK_MS)
            } else {
                handler.removeCallbacks(stableRunnable)
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            // ErrorClassifier maps the ExoPlayer error to a FailureKind, so RecoveryController can
            // choose between seeking and reloading.
            val failure = ErrorClassifier.classify(error)
            Log.e(TAG, "Player error ${error.errorCodeName} -> $failure", error)
            handleFailure(failure)
        }
    }

    fun play(url: String) {
        when (val validation = StreamUrl.validate(url)) {
            is StreamUrl.Result.Invalid -> {
                Log.w(TAG, "Not playing: ${validation.reason}")
                streamUrl = null
                // The player is stopped but kept, so a later valid URL reuses it.
                player?.stop()
                setStatus(PlayerStatus.NotConfigured)
            }
            is StreamUrl.Result.Valid -> {
                // Ignore re-play of the same stream to avoid needless disruption.
                if (validation.url == streamUrl && player != null) return
                streamUrl = validation.url
                // A new stream starts with fresh backoff, not the retry count of the previous one.
                recovery.reset()
                ensurePlayer()
                load()
            }
        }
    }

    /** Reloads the current stream immediately and resets backoff. */
    fun reload(): Boolean {
        if (streamUrl == null) return false
        recovery.reset()
        // Builds the player first if needed, because load() does nothing without one.
        ensurePlayer()
        player?.stop()
        load()
        return true
    }

    /** Tears down the player and plays the current stream again from a clean state. */
    fun restart(): Boolean {
        val current = streamUrl ?: return false
        attachedView?.player = null
        player?.release()
        player = null
        // Cleared before play() so the same-URL guard there does not return early, and the fresh
        // player is built and loaded.
        streamUrl = null
        play(current)
        return true
    }

    fun start() {
        registerNetworkCallback()
        // Starts the once-per-second tick that checks for stalls and refreshes the countdown.
        handler.post(tick)
    }

    fun stop() {
        handler.removeCallbacksAndMessages(null)
        unregisterNetworkCallback()
        attachedView?.player = null
        player?.release()
        player = null
        streamUrl = null
        stallDetector.clear()
    }

    fun bindView(view: PlayerView?) {
        attachedView = view
        // Passing null detaches the view; if the player does not exist yet, ensurePlayer attaches
        // it later through attachedView.
        view?.player = player
    }

    private fun ensurePlayer() {
        if (player != null) return
        val httpFactory = DefaultHttpDataSource.Factory()
            .setUserAgent("BRASARA-TV/${BuildConfig.VERSION_NAME}")
            .setConnectTimeoutMs(HTTP_TIMEOUT_MS)
            .setReadTimeoutMs(HTTP_TIMEOUT_MS)
            .setAllowCrossProtocolRedirects(true)

        // Decoder fallback lets playback try another decoder when the first one fails to
        // initialise.
        val renderersFactory = DefaultRenderersFactory(context).setEnableDecoderFallback(true)

        player = ExoPlayer.Builder(context, renderersFactory)
            .setMediaSourceFactory(DefaultMediaSourceFactory(httpFactory))
            .build()
            .apply {
                playWhenReady = true
                addListener(listener)
            }
        attachedView?.player = player
    }

    private fun load() {
        val url = streamUrl ?: return
        val exo = player ?: return
        // Cancels any scheduled reload and stable mark, so a manual load is not followed by a
        // second reload or an early backoff reset.
        handler.removeCallbacks(reloadRunnable)
        handler.removeCallbacks(stableRunnable)
        stallDetector.clear()
        // While recovering, the Reconnecting or WaitingForNetwork status is kept, so the UI does
        // not flash Connecting between attempts.
        if (!recovery.isRecovering) setStatus(PlayerStatus.Connecting)
        Log.i(TAG, "Loading ${StreamUrl.mask(url)}")
        // The MIME type is fixed to HLS, so the playlist is parsed as HLS even when the URL has no
        // .m3u8 extension.
        exo.setMediaItem(MediaItem.Builder().setUri(url).setMimeType(MimeTypes.APPLICATION_M3U8).build())
        exo.prepare()
        exo.playWhenReady = true
    }

    private fun handleFailure(kind: FailureKind) {
        handler.removeCallbacks(stableRunnable)
        stallDetector.clear()

        when (val action = recovery.onFailure(kind)) {
            RecoveryAction.SeekToLiveEdge -> {
                Log.w(TAG, "Behind live window, jumping to live edge")
                // Jumps to the default live position and re-prepares the existing media item
                // without rebuilding the source.
                player?.seekToDefaultPosition()
                player?.prepare()
            }
            is RecoveryAction.Reload -> scheduleReload(kind, action)
        }
    }

    private fun scheduleReload(kind: FailureKind, action: RecoveryAction.Reload) {
        Log.w(TAG, "Playback failed ($kind), reload #${action.attempt} in ${action.delayMs}ms")
        // Stops the player so it does not keep retrying on its own while the delay runs.
        player?.stop()
        handler.removeCallbacks(reloadRunnable)
        setStatus(
            if (!isNetworkAvailable()) {
                PlayerStatus.WaitingForNetwork(kind)
            } else {
                // The deadline is an absolute elapsedRealtime; for example a 4000 ms delay at
                // 100000 gives 104000, so the UI can show the seconds left.
                PlayerStatus.Reconnecting(kind, action.attempt, SystemClock.elapsedRealtime() + action.delayMs)
            },
        )
        // Reloads after the delay even when the network is down; a network-regain callback may
        // trigger it earlier.
        handler.postDelayed(reloadRunnable, action.delayMs)
    }

    private val tick = object : Runnable {
        override fun run() {
            if (stallDetector.checkStalled(SystemClock.elapsedRealtime())) {
                handleFailure(FailureKind.STALLED)
            }
            // Keep the countdown text fresh while waiting to reconnect.
            (status as? PlayerStatus.Reconnecting)?.let(onStatus)
            // Reschedules itself, so it runs until stop() clears the handler.
            handler.postDelayed(this, 1_000)
        }
    }

    private fun isNetworkAvailable(): Boolean =
        connectivity.activeNetworkInfo?.isConnected == true

    private fun registerNetworkCallback() {
        if (networkCallback != null) return
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // ConnectivityManager calls back on its own thread, so the work is moved onto the
                // main handler, where the player and fields are used.
                handler.post {
                    // Acts only when the controller answers with a reload; any other answer leaves
                    // the scheduled retry in place.
                    val action = recovery.onNetworkAvailable() as? RecoveryAction.Reload ?: return@post
                    Log.i(TAG, "Network back, retrying now")
                    handler.removeCallbacks(reloadRunnable)
                    setStatus(
                        PlayerStatus.Reconnecting(
                            recovery.lastFailure ?: FailureKind.NETWORK,
                            action.attempt,
                            SystemClock.elapsedRealtime(),
                        ),
                    )
                    load()
                }
            }

            override fun onLost(network: Network) {
                Log.w(TAG, "Network lost")
            }
        }
        val request = NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build()
        try {
            connectivity.registerNetworkCallback(request, callback)
            // Stored only after a successful registration, so unregister never touches a callback
            // the system did not accept.
            networkCallback = callback
        } catch (e: RuntimeException) {
            Log.w(TAG, "Network callback unavailable", e)
        }
    }

    private fun unregisterNetworkCallback() {
        networkCallback?.let { callback ->
            try {
                connectivity.unregisterNetworkCallback(callback)
            } catch (e: RuntimeException) {
                Log.w(TAG, "Failed to unregister network callback", e)
            }
        }
        // Cleared even if unregistering threw, so a later start() can register again.
        networkCallback = null
    }

    private companion object {
        const val TAG = "G1Player"
        /**
         * Applies to both the connect and the read timeout of each HTTP request.
         */
        const val HTTP_TIMEOUT_MS = 15_000
        /** Playback is considered stable after running this long uninterrupted. */
        const val STABLE_PLAYBACK_MS = 30_000L

        /** Consider the stream frozen after it has been buffering this long. */
        const val STALL_TIMEOUT_MS = 20_000L
    }
}
