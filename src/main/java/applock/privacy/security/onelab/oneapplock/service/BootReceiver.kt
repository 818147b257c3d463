/*
 * Queues MyIntentService work once the device finishes booting, so the lock service starts; any
 * other broadcast is only logged.
 */
package applock.privacy.security.onelab.oneapplock.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Log.i("BootReceiver", "onReceive $intent")
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED -> {
                MyIntentService.enqueueWork(context, Intent())
            }
        }
    }
}
