/*
 * Adds small helpers for views, windows, icons and intents. They toggle visibility and run a
 * horizontal shake. They remove an overlay view, logging a failure instead of throwing it. They
 * load an app icon off the main thread and start an activity by class.
 */
package applock.privacy.security.onelab.oneapplock.extensions

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import kotlin.reflect.KClass

fun View.hide() {
    visibility = View.GONE
}

fun View.show() {
    visibility = View.VISIBLE
}

fun View.shake(duration: Int, distance: Int) {
    // The view swings between -distance and +distance; REVERSE with 6 repeats gives seven passes,
    // so a duration of 50 runs about 350 ms.
    val shakeAnimation = TranslateAnimation(-distance.toFloat(), distance.toFloat(), 0f, 0f)
    shakeAnimation.duration = duration.toLong()
    shakeAnimation.repeatMode = Animation.REVERSE
    shakeAnimation.repeatCount = 6
    startAnimation(shakeAnimation)
}

fun WindowManager.safeRemoveView(view: View) {
    try {
        removeView(view)
    } catch (t: Throwable) {
        Log.i("WindowManagerEx", "failed to remove view $t")
    }
}


fun ImageView.loadAppIcon(appInfo: ApplicationInfo) {
    // The value 0 only triggers the chain: loadIcon runs on the computation scheduler, and
    // setImageDrawable runs on the main thread.
    Single.just(0)
        .observeOn(Schedulers.computation())
        .map {
            appInfo.loadIcon(context.packageManager)
        }
        .observeOn(AndroidSchedulers.mainThread())
        .map {
            setImageDrawable(it)
        }
        .subscribeBy(onError = {
            // errors are ignored
        })
        .disposeTo()
}

fun Intent.start( context: Context,cls:KClass<*>, flags: Int = 0) {
    this.setComponent(ComponentName( context, cls.java))
    // Only positive values are added; the default of 0 leaves the intent's flags as they are.
    if (flags > 0) {
        this.addFlags(flags)
    }
    context.startActivity(this)
}
