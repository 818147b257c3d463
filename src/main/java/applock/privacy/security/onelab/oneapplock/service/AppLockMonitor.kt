/*
 * Polls the foreground package every 200 ms and reports each change as a (previous, current) pair
 * on appChangesSubject. currentApp holds the last package seen. pause cancels polling and clears
 * it, so after resume the first package found is reported again as a change. resume starts polling
 * only when none is running, while startPolling always starts a new poll.
 */
package applock.privacy.security.onelab.oneapplock.service

import android.content.Context
import android.util.Log
import applock.privacy.security.onelab.oneapplock.OneApplication
import com.rvalerio.fgchecker.AppChecker
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

object AppLockMonitor {

    val appChangesSubject = PublishSubject.create<Pair<String, String>>()

    private var pollingSubscription: Disposable? = null

    private var currentApp = ""

    fun pause() {
        Log.i("AppLockMonitor", "pause")
        pollingSubscription?.dispose()
        pollingSubscription = null
        currentApp = ""
    }

    fun resume() {
        Log.i("AppLockMonitor", "resume")
        when {
            pollingSubscription != null -> return
            else -> startPolling(OneApplication.sApp)
        }
    }

    // Polls the foreground app and publishes (previous, current) pairs when it changes.
    fun startPolling(context: Context) {
        val polling = Observable.interval(200, TimeUnit.MILLISECONDS, Schedulers.io())
            .observeOn(Schedulers.computation())
            .map {
                val topPackageName = AppChecker().getForegroundApp(context)
                when {
                    // A null result leaves currentApp unchanged and publishes nothing. For
                    // example, moving from A to B publishes (A, B) once, and later ticks while B
                    // stays in front publish nothing.
                    topPackageName != null && currentApp != topPackageName -> {
                        appChangesSubject.onNext(Pair(currentApp, topPackageName))
                        currentApp = topPackageName
                    }
                }
                currentApp
            }
        pollingSubscription = polling.subscribeBy(
            onError = ErrorRethrower::propagateError,
            onComplete = NoopAction::doNothing,
            onNext = {}
        )
    }

    private object NoopAction {
        fun doNothing() {}
    }

    private object ErrorRethrower {

        /**
         * Errors from the poll are thrown again rather than logged.
         */
        fun propagateError(throwable: Throwable) {
            throw throwable
        }
    }
}
