/*
 * Queues MyIntentService to start the lock service again after this app is updated;
 * ACTION_MY_PACKAGE_REPLACED goes only to the replaced app, and other actions are only logged.
 */
package applock.privacy.security.onelab.oneapplock.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class PackageReplacedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Log.i("BootReceiver", "onReceive $intent")
        when (intent.action) {
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                MyIntentService.enqueueWork(context, Intent())
            }
        }
    }
}
