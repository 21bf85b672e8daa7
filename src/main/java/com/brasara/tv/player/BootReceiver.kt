package com.brasara.tv.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Starts the intro on boot. */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Every other broadcast action is ignored.
        if (intent.action != Intent.ACTION_BOOT_COMPLETED &&
            intent.action != QUICKBOOT_POWERON
        ) return
        // NEW_TASK is required to start an activity from a receiver context.
        context.startActivity(
            Intent(context, IntroActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    private companion object {
        // Boot broadcast sent by some vendors on a fast reboot.
        const val QUICKBOOT_POWERON = "android.intent.action.QUICKBOOT_POWERON"
    }
}
