package com.brasara.tv.player

import android.view.KeyEvent
import android.view.View
import com.brasara.tv.R
import com.brasara.tv.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IntroActivityTest {
    private val controller = Robolectric.buildActivity(IntroActivity::class.java)

    @Test
    fun theClipPlaysThenOpensThePlayerOnce() {
        val intro = controller.setup().get()
        val cover = intro.findViewById<View>(R.id.intro_cover)
        assertEquals(1f, cover.alpha)
        assertTrue(waitUntil(15_000, speed = 1) { shadowOf(intro).peekNextStartedActivity() != null })
        assertEquals(0f, cover.alpha)
        assertEquals(PlayerActivity::class.java.name, shadowOf(intro).nextStartedActivity.component?.className)
        assertTrue(intro.isFinishing)
        intro.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER))
        waitUntil(13_000) { false }
        assertNull(shadowOf(intro).nextStartedActivity)
        assertTrue(IntroActivity.consumeCompleted())
        assertFalse(IntroActivity.consumeCompleted())
    }

    @Test
    fun aKeyOpensThePlayerBackLeavesTheAppAndTheBackgroundFinishesTheIntro() {
        val keyed = controller.setup().get()
        keyed.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        assertNull(shadowOf(keyed).nextStartedActivity)
        keyed.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER))
        assertEquals(PlayerActivity::class.java.name, shadowOf(keyed).nextStartedActivity.component?.className)

        val backed = Robolectric.buildActivity(IntroActivity::class.java).setup().get()
        backed.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertTrue(backed.isFinishing)

        val hidden = Robolectric.buildActivity(IntroActivity::class.java).setup().pause().stop().get()
        assertTrue(hidden.isFinishing)
        assertNull(shadowOf(hidden).nextStartedActivity)
    }
}
