/*
 * Starts AppLockService as a foreground service from queued background work, as queued by the boot
 * and package-replaced receivers. Every enqueue uses the same job id, as JobIntentService expects
 * for all work of one class.
 */
package applock.privacy.security.onelab.oneapplock.service

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.JobIntentService
import androidx.core.content.ContextCompat

class MyIntentService : JobIntentService() {

    companion object {
        val jobId = 1

        fun enqueueWork(context: Context, work: Intent) {
            JobIntentService.enqueueWork(context, MyIntentService::class.java, jobId, work)
        }
    }

    override fun onHandleWork(intent: Intent) {
        Log.i("BootReceiver", " starting service")
        val serviceIntent = Intent(applicationContext, AppLockService::class.java)
        // From Android O the started service must call startForeground soon after; AppLockService
        // does so in every onStartCommand.
        ContextCompat.startForegroundService(applicationContext, serviceIntent)
    }
}
