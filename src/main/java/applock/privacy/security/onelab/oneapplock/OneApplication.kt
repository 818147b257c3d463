/*
 * Boots the application: the initializer stores the instance in the companion, and onCreate starts
 * the app list cache and registers lifecycle callbacks that count started activities. In the main
 * process only, onCreate then starts the lock service as a foreground service, and afterwards it
 * initializes the ads SDK. The counter lives in the companion: ActivityCallbacks raises it on each
 * start and lowers it on each stop. When it drops to zero or below, its setter pushes the value to
 * activeCountSubject and clears foreground. onTerminate stops the cache that onCreate started.
 */
package applock.privacy.security.onelab.oneapplock

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.multidex.MultiDexApplication
import applock.privacy.security.onelab.oneapplock.applist.AppListCache
import applock.privacy.security.onelab.oneapplock.service.AppLockService
import com.google.android.gms.ads.MobileAds
import io.reactivex.subjects.PublishSubject
import java.io.BufferedReader
import java.io.FileInputStream
import java.io.InputStreamReader

class OneApplication: MultiDexApplication() {

    init {
        // Assigned at construction, so sApp can be read before onCreate runs.
        sApp = this
    }

    companion object {
        lateinit var sApp: OneApplication
            private set
        var foreground = false

        /**
         * Counts activities started but not yet stopped; for example, start A (1), start B (2),
         * stop A (1), stop B (0), and only the last step emits.
         */
        var activeCount = 0
            set(value) {
                field = value
                if (field <=0 ) {
                    activeCountSubject.onNext(value)
                    foreground = false
                }
            }

        /**
         * A PublishSubject gives subscribers only the values emitted after they subscribe.
         */
        val activeCountSubject: PublishSubject<Int> = PublishSubject.create()
    }

    override fun onCreate() {
        super.onCreate()
        AppListCache.start()

        registerActivityLifecycleCallbacks(ActivityCallbacks())

        val name = readProcessName()
        Log.i("TAG", "name $name")
        // only the main process (name without ':') starts the lock service
        if (!name.contains(":")) {
            ContextCompat.startForegroundService(this, Intent(this, AppLockService::class.java))
        }

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000")
    }

    override fun onTerminate() {
        super.onTerminate()
        AppListCache.stop()
    }

    // reads the name of the current process from /proc
    private fun readProcessName(): String {
        // cmdline holds NUL-separated arguments, and ISO-8859-1 maps each byte to exactly one
        // char.
        val reader = BufferedReader(InputStreamReader(FileInputStream("/proc/${android.os.Process.myPid()}/cmdline"), "iso-8859-1"))
        try {
            var byte: Int = reader.read()
            var builder = StringBuilder()
            // Stops at the first NUL (0) or at end of stream (-1), so only the first argument, the
            // process name, is kept.
            while (byte > 0) {
                builder.append(byte.toChar())
                byte = reader.read()
            }
            return builder.toString()
        } finally {
            reader.close()
        }
    }

    class ActivityCallbacks internal constructor() : Application.ActivityLifecycleCallbacks {
        override fun onActivityPaused(activity: Activity?) {
            Log.i("OneApplockApp", "onActivityPaused")
        }

        override fun onActivityResumed(activity: Activity?) {
            Log.i("OneApplockApp", "onActivityResumed")
        }

        override fun onActivityStarted(activity: Activity?) {
            Log.i("OneApplockApp", "onActivityStarted")
            // Pairing started with stopped means a count of zero says no activity of this process
            // is visible.
            ++activeCount
            Log.i("OneApplockApp", "activeActivityCount = $activeCount")
        }

        override fun onActivityDestroyed(activity: Activity?) {
            Log.i("OneApplockApp", "onActivityDestroyed")
        }

        override fun onActivitySaveInstanceState(activity: Activity?, bundle: Bundle?) {
            Log.i("OneApplockApp", "onActivitySaveInstanceState")
        }

        override fun onActivityStopped(activity: Activity?) {
            Log.i("OneApplockApp", "onActivityStopped")
            --activeCount
            Log.i("OneApplockApp", "activeActivityCount = $activeCount")
        }

        override fun onActivityCreated(activity: Activity?, bundle: Bundle?) {
            Log.i("OneApplockApp", "onActivityCreated")
        }
    }
}
