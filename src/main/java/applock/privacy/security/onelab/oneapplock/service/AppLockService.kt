/*
 * Keeps the app lock running as a foreground service. On creation it builds the LockWindow, starts
 * foreground polling, subscribes AppMonitorRegistry to the changes and listens for screen on and
 * off. On destroy it pauses polling and unregisters that listener. Every start command posts the
 * ongoing low-priority notification that keeps the service in the foreground.
 */
package applock.privacy.security.onelab.oneapplock.service

import android.annotation.TargetApi
import android.app.Notification.VISIBILITY_PRIVATE
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.NotificationManager.IMPORTANCE_LOW
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import applock.privacy.security.onelab.oneapplock.R
import applock.privacy.security.onelab.oneapplock.ui.lockwindow.LockWindow
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

class AppLockService : Service() {

    private var lockScreen: LockWindow? = null
    private lateinit var screenOnOffReceiver: BroadcastReceiver

    override fun onBind(intent: Intent): IBinder? {
        TODO("Return the communication channel to the service.")
    }

    override fun onCreate() {
        super.onCreate()
        lockScreen = LockWindow(this)
        // Polling starts before the registry subscribes, but the timer's first tick comes 200 ms
        // later, so no change is published before the registry is listening.
        AppLockMonitor.startPolling(this)
        AppMonitorRegistry.start()
        registerScreenReceiver()
    }

    override fun onDestroy() {
        super.onDestroy()
        AppLockMonitor.pause()
        unregisterScreenReceiver()
    }

    /**
     * Every action, "Show" or any other or none, takes the same path: post the notification and
     * return START_STICKY so the system restarts the service after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return when {
            intent?.action == "Show" -> {
                startForegroundNotification()
                START_STICKY
            }
            else -> {
                startForegroundNotification()
                START_STICKY
            }
        }
    }

    private fun startForegroundNotification() {
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from Android O. Below that, no channel is created and the platform
        // ignores the id given to the builder.
        val channelId =
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> {
                    createNotificationChannel(notificationManager)
                }
                else -> ""
            }

        val builder= NotificationCompat.Builder(this,channelId)
        builder.setChannelId(channelId)
        val notification = builder.setOngoing(true)
            .setSmallIcon(R.drawable.ic_lock_noti)
            .setAutoCancel(false)
            .setContentTitle(getString(R.string.foreground_service_guardian_notification))
            .setContentText(getString(R.string.foreground_service_guardian_hint_notification))
            .setCategory("service")
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        // startForeground needs a non-zero id, and reusing 1 on each start command replaces the
        // same notification.
        startForeground(1, notification)
    }

    /**
     * Creating a channel whose id already exists adds no second channel, so this can run on every
     * start command.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(mNotificationManager: NotificationManager): String{
        val channelId = "channelid"
        val channelName = resources.getString(R.string.app_name)
        val notificationChannel = NotificationChannel(channelId, channelName, IMPORTANCE_LOW)
        notificationChannel.importance = IMPORTANCE_LOW
        notificationChannel.lockscreenVisibility = VISIBILITY_PRIVATE
        mNotificationManager.createNotificationChannel(notificationChannel)
        return channelId
    }

    /**
     * Screen on and off broadcasts reach only receivers registered at runtime, so registration is
     * done here. One receiver instance is kept and reused.
     */
    private fun registerScreenReceiver() {
        if (!::screenOnOffReceiver.isInitialized) {
            screenOnOffReceiver = ScreenReceiver()
        }
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_SCREEN_ON)
        filter.addAction(Intent.ACTION_SCREEN_OFF)
        val registerReceiver = registerReceiver(screenOnOffReceiver, filter)
        Log.i("TAG", "$registerReceiver")
    }

    private fun unregisterScreenReceiver() {
        try {
            unregisterReceiver(screenOnOffReceiver)
        } catch (e: Throwable) {
            // The receiver may not be registered; nothing to undo then.
        }
    }

    class ScreenReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            var disposable: Disposable? = null
            // Handles the screen event off the main thread and disposes itself afterwards.
            val screenWork = Observable.just(0)
                .observeOn(Schedulers.io())
                .map {
                    Log.i("TAG", "onReceive $intent")
                    // Screen off stops polling and every watcher's listening. Screen on restarts
                    // polling through resume, which does nothing if polling is already running.
                    when (intent?.action) {
                        Intent.ACTION_SCREEN_OFF -> {
                            AppLockMonitor.pause()
                            AppMonitorRegistry.refreshAll()
                        }
                        Intent.ACTION_SCREEN_ON -> {
                            AppLockMonitor.resume()
                        }
                    }
                    disposable?.dispose()
                    0
                }
            // The disposable is assigned here and read inside map on the io thread, letting the
            // work cancel its own subscription; errors are dropped.
            disposable = screenWork.subscribeBy(onError = ErrorIgnorer::ignoreError)
        }

        private object ErrorIgnorer {
            fun ignoreError(throwable: Throwable) {
            }
        }
    }
}
