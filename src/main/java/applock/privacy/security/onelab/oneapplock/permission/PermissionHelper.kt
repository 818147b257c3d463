/*
 * Checks for and requests the usage-access and overlay permissions. Each wait method emits true at
 * once if the permission is already held. If it is not, it opens the matching settings screen and
 * polls in the background until the check passes. Neither returned Observable ever completes.
 * Disposing the returned Observable also disposes its polling chain through setDisposable.
 */
package applock.privacy.security.onelab.oneapplock.permission

import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import android.annotation.TargetApi
import android.app.Activity
import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Process
import android.provider.Settings
import applock.privacy.security.onelab.oneapplock.ui.UsagePermissionGuideActivity
import java.util.concurrent.TimeUnit

object PermissionHelper {

    /**
     * Emits on the main thread. A caller that only wants the first grant should take(1) or
     * dispose, because no completion follows.
     */
    fun waitForUsageAccess(activity: Activity): Observable<Boolean> {
        return Observable.create(ObservableOnSubscribe<Boolean> { emitter ->
            if (hasUsageAccess(activity)) {
                emitter.onNext(true)
            } else {
                // Poll until the user grants access in the system settings
                emitter.setDisposable(Observable.just(0)
                        .observeOn(Schedulers.computation())
                        .map { if (hasUsageAccess(activity)) true else throw Exception("No permission") }
                        .delaySubscription(200L, TimeUnit.MILLISECONDS)
                        .retry(Long.MAX_VALUE).subscribeBy(onError = {}, onNext = {
                            if (!emitter.isDisposed) emitter.onNext(true)
                        }))

                // Settings is opened only after polling has started, so a grant made there is
                // picked up by the next check.
                openUsageAccessSettings(activity)
            }
        }).observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Targets the usage-access screen of the com.android.settings package, with this app's package
     * as the data URI. After that, it stacks UsagePermissionGuideActivity on top.
     */
    private fun openUsageAccessSettings(context: Activity) {
        val usageIntent: Intent
        val data = Uri.fromParts("package", context.getPackageName(), null)
        usageIntent = Intent("android.settings.USAGE_ACCESS_SETTINGS", data)
        usageIntent.component = ComponentName(
            "com.android.settings",
            "com.android.settings.Settings\$UsageAccessSettingsActivity"
        )
        // A new task is requested here, unlike the overlay screen, which uses
        // startActivityForResult.
        usageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(usageIntent)
        UsagePermissionGuideActivity.start(context)
    }

    /**
     * Same polling scheme with a 300 ms delay, but without observeOn. A true emitted after polling
     * arrives on a computation thread, while an immediate true arrives on the subscribing thread.
     */
    fun waitForOverlayPermission(activity: Activity): Observable<Boolean> {

        return Observable.create(ObservableOnSubscribe<Boolean> { emitter ->
            if (hasOverlayPermission(activity)) {
                emitter.onNext(true)
            } else {
                // Poll until the user grants the overlay permission
                emitter.setDisposable(Observable.just(0)
                        .observeOn(Schedulers.computation())
                        .map { if (hasOverlayPermission(activity)) true else throw Exception("No permission") }
                        .delaySubscription(300L, TimeUnit.MILLISECONDS)
                        .retry(Long.MAX_VALUE).subscribeBy(onError = {}, onNext = {
                            if (!emitter.isDisposed) emitter.onNext(true)
                        }))

                openOverlaySettings(activity)
            }
        })
    }

    private fun openOverlaySettings(context: Activity) {
        // Request code 300 is passed, but the result is not read here; the grant is detected only
        // by polling.
        context.startActivityForResult(
            Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.packageName)
            ),
            300
        )
    }

    /**
     * Uses checkOpNoThrow, so any mode other than MODE_ALLOWED, such as ignored or default, counts
     * as no access.
     */
    fun hasUsageAccess(context: Context): Boolean {
        val appOps = context
                .getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        return appOps.checkOpNoThrow("android:get_usage_stats",
                Process.myUid(), context.packageName) == AppOpsManager.MODE_ALLOWED
    }

    fun hasOverlayPermission(context: Context): Boolean {
        // Below API 23 the overlay permission is not a runtime grant, so true is returned without
        // a check.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) true else canDrawOverlays(context)
    }

    @TargetApi(Build.VERSION_CODES.M)
    private fun canDrawOverlays(context: Context?): Boolean {
        return Settings.canDrawOverlays(context)
    }
}
