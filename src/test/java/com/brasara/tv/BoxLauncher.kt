package com.brasara.tv

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.brasara.tv.player.PlayerActivity
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.DeviceDecoder

/**
 * Starts the app here, with Robolectric as its Android host, doing Android's part and no more: it
 * delivers BOOT_COMPLETED to the manifest's BootReceiver as a TV box does, builds each activity
 * that the app starts (PlayerActivity is singleTask), tears down finished ones, keeps the main
 * looper going in real time for -Drun.seconds, and prints what the screen shows when it changes.
 * Not part of the tests: the README tells how to run it.
 */
@RunWith(RobolectricTestRunner::class)
class BoxLauncher {
    private class Running(val controller: ActivityController<out Activity>) {
        var stopped = false
    }

    private val app = RuntimeEnvironment.getApplication()
    private val running = mutableListOf<Running>()

    @Test
    fun run() {
        DeviceDecoder.install()
        val started = System.currentTimeMillis()
        val end = started + Integer.getInteger("run.seconds", 600) * 1000L
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        var last = started
        var shown = ""
        while (last < end) {
            Thread.sleep(20)
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            last = now
            shadowOf(app).nextStartedActivity?.let(::start)
            running.filter { it.controller.get().isFinishing }.forEach(::tearDown)
            val screen = screen()
            if (screen != shown) {
                println("%7.1f s  %s".format((now - started) / 1000.0, screen))
                shown = screen
            }
        }
        running.reversed().forEach(::tearDown)
    }

    private fun start(intent: Intent) {
        val front = running.lastOrNull()
        if (front?.stopped == false) front.controller.pause()
        val target = running.firstOrNull {
            it.controller.get() is PlayerActivity && intent.component?.className == PlayerActivity::class.java.name
        }
        if (target == null) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<out Activity>
            running += Running(Robolectric.buildActivity(type, intent).setup())
        } else {
            // singleTask: the running instance comes to the front with the new intent.
            running.remove(target)
            running += target
            target.controller.newIntent(intent)
            if (target.stopped) target.controller.restart()
            target.controller.resume()
            target.stopped = false
        }
        if (front != null && front !== running.last() && !front.stopped) {
            front.controller.stop()
            front.stopped = true
        }
    }

    private fun tearDown(activity: Running) {
        if (!activity.stopped) activity.controller.pause().stop()
        activity.controller.destroy()
        running.remove(activity)
    }

    private fun screen(): String {
        val front = running.lastOrNull()?.controller?.get() ?: return "no activity: the app has left the screen"
        val name = front.javaClass.simpleName
        if (front !is PlayerActivity) return name
        if (front.findViewById<View>(R.id.slate).visibility != View.VISIBLE) return "$name: slate hidden, the stream plays"
        return listOf(R.id.status_text, R.id.reason_text, R.id.pairing_code)
            .map { front.findViewById<TextView>(it) }
            .filter { it.visibility == View.VISIBLE && it.text.isNotEmpty() }
            .joinToString(" | ", "$name: ") { it.text }
    }
}
