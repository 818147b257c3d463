/*
 * Turns foreground-app changes into lock actions. For each (previous, current) pair from
 * AppLockMonitor, it looks up a watcher for both packages on an io thread. Then, on the main
 * thread, it refreshes the watcher of the app that was left. For the app entered, it starts that
 * app's watcher, or hides the LockWindow when the app is not locked. monitors holds one AppInfo
 * per locked package seen.
 */
package applock.privacy.security.onelab.oneapplock.service

import android.util.Log
import applock.privacy.security.onelab.oneapplock.data.AppPrefs
import applock.privacy.security.onelab.oneapplock.ui.lockwindow.LockWindow
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.ConcurrentHashMap

object AppMonitorRegistry {

    private val monitors = ConcurrentHashMap<String, AppInfo>()
    private var subscription: Disposable? = null

    // Only locked apps get a watcher; others are dropped from the map.
    private fun findMonitor(packageName: String): AppInfo? {
        return when {
            // The locked set is read on every lookup, so unlocking an app drops its watcher the
            // next time that app is left or entered.
            !AppPrefs.getLockedApps().contains(packageName) -> {
                monitors.remove(packageName)
                null
            }
            else -> {
                if (!monitors.containsKey(packageName)) {
                    monitors[packageName] = AppInfo(packageName)
                }
                monitors[packageName]
            }
        }
    }

    fun start() {
        // Disposing first means a repeated start leaves only one subscription acting on each
        // change.
        subscription?.dispose()
        subscribeToAppChanges()
    }

    fun refreshAll() {
        for (monitor in monitors.keys) monitors[monitor]?.stopListening()
    }

    private fun subscribeToAppChanges() {
        Log.i("TAG", "bindAppChange")
        val appChanges = AppLockMonitor.appChangesSubject
            .subscribeOn(Schedulers.io())
            .map {
                Log.i("TAG", "bindAppChange on event")
                val monitorFrom = findMonitor(it.first)
                val monitorTo = findMonitor(it.second)
                Pair(monitorFrom, monitorTo)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .map {
                // For example, a change from locked A to unlocked B refreshes A's watcher, finds
                // no watcher for B and hides the lock window.
                it.first?.refreshState()
                when (it.second) {
                    null -> LockWindow.getInstance()?.hide()
                    else -> it.second?.startListening()
                }
                it
            }
        subscription = appChanges
            .subscribeBy(
                onError = { Log.i("TAG", "bindAppChange onError $it") },
                onComplete = { Log.i("TAG", "bindAppChange onComplete") },
                onNext = { Log.i("TAG", "bindAppChange onNext") }
            )
    }
}
