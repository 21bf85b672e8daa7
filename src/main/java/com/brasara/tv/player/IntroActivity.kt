package com.brasara.tv.player

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager

import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

import com.brasara.tv.R

/**
 * Plays the brand intro full-screen before the live stream opens.
 *
 * Every exit runs once, from here:
 *  - the clip finishing opens the stream,
 *  - any key press other than Back skips it,
 *  - an error, or no frames within the fail-safe time, opens the stream.
 *
 * Back leaves the app.
 */
class IntroActivity : Activity() {

    private var player: ExoPlayer? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set by the first exit, so the end, an error, a key press and the fail-safe can open the
     * stream only once.
     */
    private var leaving = false

    private val failSafe = Runnable { openLive() }

    /**
     * Fade the cover off once frames are actually rendering. The timer is a
     * fallback for a device that never reports a rendered frame, so the cover
     * does not stay up until the fail-safe.
     */
    private val fadeIn = Runnable {
        findViewById<View>(R.id.intro_cover).animate().alpha(0f).setDuration(FADE_MS)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keep the screen on while the intro plays.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_intro)
    }

    override fun onStart() {
        super.onStart()
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION

        // A new player is built on every start and released in onStop.
        val player = ExoPlayer.Builder(this).build().also { this.player = it }
        // Start from the cover on every start.
        findViewById<View>(R.id.intro_cover).alpha = 1f
        findViewById<PlayerView>(R.id.intro_view).player = player

        player.addListener(object : Player.Listener {
            override fun onRenderedFirstFrame() {
                // Cancel the fallback so the fade does not start a second time.
                handler.removeCallbacks(fadeIn)
                fadeIn.run()
            }

            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_ENDED) openLive()
            }

            override fun onPlayerError(error: PlaybackException) = openLive()
        })

        player.setMediaItem(
            MediaItem.fromUri(
                Uri.parse("android.resource://$packageName/${R.raw.brasara_intro}"),
            ),
        )
        player.prepare()
        player.play()
        // Fail-safe at 12 s and fallback fade at 1.5 s, both measured from this start.
        handler.postDelayed(failSafe, MAX_INTRO_MS)
        handler.postDelayed(fadeIn, FADE_FALLBACK_MS)
    }

    override fun onStop() {
        // Cancel the timers first, so neither fires after the player is released.
        handler.removeCallbacks(failSafe)
        handler.removeCallbacks(fadeIn)
        releasePlayer()
        super.onStop()
        // Backgrounded: do not sit on screen when the viewer comes back.
        if (!leaving) finish()
    }

    // Keys are handled here rather than in onKeyDown so that every key event
    // is consumed by this activity.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Down and repeat events are consumed without acting, so each press acts once, on key-up.
        if (event.action != KeyEvent.ACTION_UP) return true // swallow the pairs too
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            // Leave the app instead of backing out to what lies below.
            finishAffinity()
        } else {
            openLive()
        }
        return true
    }

    private fun openLive() {
        // isFinishing also covers Back, which has already called finishAffinity.
        if (leaving || isFinishing) return
        leaving = true
        // Mark the intro as done for the live screen.
        completed = true
        // Released here, so the later onStop finds no player left to release.
        releasePlayer()
        startActivity(Intent(this, PlayerActivity::class.java))
        // Crossfade into the live stream.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        finish()
    }

    private fun releasePlayer() {
        // Detach the view first, so it never holds a released player.
        findViewById<PlayerView>(R.id.intro_view).player = null
        player?.release()
        player = null
    }

    companion object {
        /** Hard ceiling if playback produces no events and no frames at all. */
        private const val MAX_INTRO_MS = 12_000L

        private const val FADE_FALLBACK_MS = 1_500L
        private const val FADE_MS = 600L

        /** Set when the intro hands over to the live stream; read and cleared
         * by [consumeCompleted]. */
        private var completed = false

        /** Read and clear: a lifted cover has nothing left to lift next time. */
        fun consumeCompleted(): Boolean {
            val done = completed
            // Returns true once per handover; later calls get false until the intro completes
            // again.
            completed = false
            return done
        }
    }
}
