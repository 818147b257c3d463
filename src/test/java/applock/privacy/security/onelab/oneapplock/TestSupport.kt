package applock.privacy.security.onelab.oneapplock

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import com.andrognito.patternlockview.PatternLockView
import io.reactivex.plugins.RxJavaPlugins
import org.junit.Assert.assertEquals
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Waits up to 5 s for work on other threads, moving the main looper's clock along by step. */
fun waitUntil(step: Duration = Duration.ofMillis(20), condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(step)
    }
}

/** Checks that no Rx work is scheduled, so no poll runs, for half a second. */
fun assertNoPolling() {
    val scheduled = AtomicInteger()
    RxJavaPlugins.setScheduleHandler { scheduled.incrementAndGet(); it }
    Thread.sleep(500)
    RxJavaPlugins.reset()
    assertEquals(0, scheduled.get())
}

/** Waits until the activity has started one that matches; gives all it started, oldest first. */
fun Activity.awaitStarted(match: (Intent) -> Boolean): List<Intent> {
    val started = mutableListOf<Intent>()
    waitUntil {
        generateSequence { shadowOf(this).nextStartedActivity }.forEach { started.add(0, it) }
        started.any(match)
    }
    return started
}

/** Draws the dots (0 to 8, row by row) by touch: down on the first, a move to each, up. */
fun PatternLockView.draw(vararg dots: Int) {
    val time = SystemClock.uptimeMillis()
    fun touch(action: Int, dot: Int) {
        val event = MotionEvent.obtain(time, time, action,
                (dot % 3 + 0.5f) * width / 3, (dot / 3 + 0.5f) * height / 3, 0)
        dispatchTouchEvent(event)
        event.recycle()
    }
    touch(MotionEvent.ACTION_DOWN, dots.first())
    dots.forEach { touch(MotionEvent.ACTION_MOVE, it) }
    touch(MotionEvent.ACTION_UP, dots.last())
    idle()
}

/** The stored form of draw(0, 1, 2, 5). */
const val PATTERN = "0-0, 0-1, 0-2, 1-2"

/** Installs an app with one activity that answers MAIN in the given categories. */
fun install(packageName: String, label: String, vararg categories: String = arrayOf(Intent.CATEGORY_LAUNCHER)) {
    val app = ApplicationInfo().also {
        it.packageName = packageName
        it.nonLocalizedLabel = label
    }
    val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    packageManager.installPackage(PackageInfo().also {
        it.packageName = packageName
        it.applicationInfo = app
    })
    val component = ComponentName(packageName, "$packageName.Main")
    packageManager.addActivityIfNotPresent(component)
    packageManager.addIntentFilterForActivity(component,
            IntentFilter(Intent.ACTION_MAIN).also { filter -> categories.forEach { filter.addCategory(it) } })
}
