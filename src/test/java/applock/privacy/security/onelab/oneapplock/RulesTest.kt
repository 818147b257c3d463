/*
 * Robolectric tests of three shared pieces: the locked-app CSV in AppPrefs together with its
 * changes stream, cancelling the overlay permission wait, and AppLockMonitor's stream of
 * foreground-app changes.
 */
package applock.privacy.security.onelab.oneapplock

import android.app.Activity
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import applock.privacy.security.onelab.oneapplock.data.AppPrefs
import applock.privacy.security.onelab.oneapplock.permission.PermissionHelper
import applock.privacy.security.onelab.oneapplock.service.AppLockMonitor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Test
    fun lockedAppsCsvAddsPublishesAndRemovesEveryCaseOfAPackage() {
        AppPrefs.lockedAppsCsv = "com.example.a"
        // test() records everything AppPrefs.changes emits from this point; only the two additions
        // show up, and the removal emits nothing.
        val published = AppPrefs.changes.test()
        AppPrefs.addLockedApp("com.example.b")
        // Adding a package that differs only in case keeps both entries. Removal ignores case, so
        // "COM.EXAMPLE.A" drops both com.example.a and com.example.A and leaves only b.
        AppPrefs.addLockedApp("com.example.A")
        assertEquals("com.example.a,com.example.b,com.example.A", AppPrefs.lockedAppsCsv)
        AppPrefs.removeLockedApp("COM.EXAMPLE.A")
        assertEquals(listOf("com.example.b"), AppPrefs.getLockedApps())
        published.assertValues("com.example.b", "com.example.A")
        published.dispose()
    }

    @Test
    fun disposingTheOverlayPermissionWaitStopsItsPolling() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Subscribing and disposing at once must cancel the polling that the wait started.
        PermissionHelper.waitForOverlayPermission(activity).subscribe().dispose()
        assertNoPolling()
    }

    @Test
    fun monitorPublishesOnlyChangesOfTheForegroundApp() {
        val usage = shadowOf(OneApplication.sApp.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager)
        val changes = Collections.synchronizedList(mutableListOf<Pair<String, String>>())
        val subscription = AppLockMonitor.appChangesSubject.subscribe { changes.add(it) }
        // Pausing and then resuming restarts the poller, and the first pair it reports has an
        // empty previous package.
        AppLockMonitor.pause()
        AppLockMonitor.resume()
        Thread.sleep(500)
        usage.addEvent("com.example.a", System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND)
        waitUntil { changes.isNotEmpty() }
        Thread.sleep(500)
        // The second event is stamped 1 ms later so that it is newer than the first. Each pair
        // holds the previous package, then the current one.
        usage.addEvent("com.example.b", System.currentTimeMillis() + 1, UsageEvents.Event.MOVE_TO_FOREGROUND)
        waitUntil { changes.size == 2 }
        AppLockMonitor.pause()
        subscription.dispose()
        assertEquals(listOf("" to "com.example.a", "com.example.a" to "com.example.b"), changes)
    }
}
