/*
 * Robolectric tests for the lock service. They check that the app asks for the service and the
 * service posts a foreground notification. They also check that it shows a lock window over a
 * locked app reported by usage events and removes it for other apps, and that it shows nothing
 * while the screen is off. The remaining checks cover unlocking by the stored pattern, restart
 * through a scheduled job after boot or update, and dropping uninstalled apps from the locked
 * list.
 */
package applock.privacy.security.onelab.oneapplock

import android.app.job.JobScheduler
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import applock.privacy.security.onelab.oneapplock.applist.DisplayUtils
import applock.privacy.security.onelab.oneapplock.data.AppPrefs
import applock.privacy.security.onelab.oneapplock.service.AppInfo
import applock.privacy.security.onelab.oneapplock.service.AppLockMonitor
import applock.privacy.security.onelab.oneapplock.service.AppLockService
import applock.privacy.security.onelab.oneapplock.service.MyIntentService
import applock.privacy.security.onelab.oneapplock.ui.ForgetPasswordActivity
import applock.privacy.security.onelab.oneapplock.ui.HintDialogActivity
import com.andrognito.patternlockview.PatternLockView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class LockServiceTest {

    private val app = OneApplication.sApp

    /**
     * Runs before each test, because JUnit builds a new instance for each one: it installs two
     * apps, locks only the bank, stores the known pattern and turns fingerprint off.
     */
    init {
        install("com.example.bank", "Bank")
        install("com.example.notes", "Notes")
        AppPrefs.lockedAppsCsv = "com.example.bank"
        AppPrefs.password = PATTERN
        AppPrefs.fingerprintEnabled = false
    }

    /**
     * Stops AppLockMonitor's polling so that a poll left running by one test cannot act during the
     * next.
     */
    @After
    fun stopPolling() = AppLockMonitor.pause()

    /**
     * Lists the views added through this context's WindowManager; an empty list means that no lock
     * window is shown.
     */
    private fun windows(context: Context): List<View> =
            Shadow.extract<ShadowWindowManagerImpl>(context.getSystemService(Context.WINDOW_SERVICE)).views

    /**
     * Records a MOVE_TO_FOREGROUND usage event stamped now, which is the signal the monitor uses
     * to see an app come to the front.
     */
    private fun toForeground(packageName: String) =
            shadowOf(app.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager)
                    .addEvent(packageName, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND)

    @Test
    fun serviceCoversLockedAppsAndRestsWhileTheScreenIsOff() {
        // The application requested the service when it started, before this test did anything.
        assertEquals(AppLockService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // startCommand(0, 1) delivers a start with flags 0 and start id 1; after it, the service
        // must have posted its guardian notification.
        val service = Robolectric.buildService(AppLockService::class.java).create().startCommand(0, 1).get()
        assertEquals(app.getString(R.string.foreground_service_guardian_notification),
                shadowOf(shadowOf(service).lastForegroundNotification).contentTitle)

        // Bringing the locked bank to the front adds a window, and the unlocked notes app removes
        // it again.
        toForeground("com.example.bank")
        waitUntil { windows(service).isNotEmpty() }
        toForeground("com.example.notes")
        waitUntil { windows(service).isEmpty() }

        // While the screen is off, bringing the bank forward must add nothing, even after the
        // sleeps give the poller time to react. Turning the screen on then makes the pending lock
        // appear.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        idle()
        Thread.sleep(300)
        toForeground("com.example.bank")
        Thread.sleep(500)
        idle()
        assertTrue(windows(service).isEmpty())
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        waitUntil { windows(service).isNotEmpty() }
    }

    @Test
    fun lockWindowShowsTheAppAndOnlyTheStoredPatternUnlocksIt() {
        // The service is created without startCommand; startListening for the bank puts up exactly
        // one window, and its label arrives later.
        val service = Robolectric.buildService(AppLockService::class.java).create().get()
        AppInfo("com.example.bank").startListening()
        val window = windows(service).single()
        waitUntil { window.findViewById<TextView>(R.id.app_name).text == "Bank" }
        val patternView = window.findViewById<PatternLockView>(R.id.pattern_lock_view)
        val color = patternView.correctStateColor

        // Dots 0,1,2,3 are wrong. The view switches to the error colour and refuses input until it
        // resets, and the window stays.
        patternView.draw(0, 1, 2, 3)
        assertEquals(app.getColor(R.color.patternErrorState), patternView.correctStateColor)
        assertFalse(patternView.isInputEnabled)
        waitUntil { patternView.isInputEnabled }
        assertEquals(color, patternView.correctStateColor)
        assertTrue(windows(service).isNotEmpty())

        // The stored pattern shows the first-unlock hint toast, opens HintDialogActivity and
        // closes the window.
        patternView.draw(0, 1, 2, 5)
        assertEquals(app.getString(R.string.unlock_first_hint), ShadowToast.getTextOfLatestToast())
        assertEquals(HintDialogActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        waitUntil { windows(service).isEmpty() }

        AppInfo("com.example.bank").startListening()
        windows(service).single().findViewById<PatternLockView>(R.id.pattern_lock_view).draw(0, 1, 2, 5)
        // The toast count is still 1 after a second unlock, so the hint is shown only once.
        assertEquals(1, ShadowToast.shownToastCount())

        windows(service).single().findViewById<View>(R.id.menu_icon).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // The forget-password menu item must start its activity with FLAG_ACTIVITY_NEW_TASK, which
        // Android requires for a start from a non-activity context.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.forget_password))
        val forget = shadowOf(app).nextStartedActivity
        assertEquals(ForgetPasswordActivity::class.java.name, forget.component!!.className)
        assertTrue(forget.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    @Config(qualifiers = "h700dp")
    fun tallScreensMakeRoomForTheAd() {
        Robolectric.buildService(AppLockService::class.java).create()
        AppInfo("com.example.bank").startListening()
        val window = windows(app).single()
        // On a 700dp-high screen, the ad container in the lock window is 250dp tall, converted to
        // pixels.
        assertEquals(DisplayUtils.dpToPx(250f), window.findViewById<View>(R.id.ad_container).layoutParams.height)
    }

    @Test
    fun bootAndReplacementEnqueueTheJobThatStartsTheService() {
        val scheduler = app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        for (action in listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED)) {
            // cancelAll clears the job left by the previous action, so each pass proves that its
            // own broadcast scheduled the job.
            scheduler.cancelAll()
            app.sendBroadcast(Intent(action))
            idle()
            assertEquals(MyIntentService::class.java.name, scheduler.getPendingJob(MyIntentService.jobId)!!.service.className)
        }
        // Clearing the started services first makes the next started service the one that
        // onHandleWork requests, and reflection lets the test call that method directly.
        shadowOf(app).clearStartedServices()
        val job = Robolectric.buildService(MyIntentService::class.java).create().get()
        MyIntentService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java)
                .apply { isAccessible = true }.invoke(job, Intent())
        assertEquals(AppLockService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun anUninstalledAppLosesItsLockButNotWhileItIsUpdated() {
        // Both packages get a removal broadcast, but only com.example.gone is really gone.
        // com.example.bank is still installed, as it is during an update, so it keeps its lock.
        // The sleep gives a wrong removal of the bank time to happen before the final check.
        AppPrefs.lockedAppsCsv = "com.example.gone,com.example.bank"
        for (packageName in listOf("com.example.gone", "com.example.bank")) {
            app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:$packageName")))
        }
        waitUntil { !AppPrefs.getLockedApps().contains("com.example.gone") }
        Thread.sleep(100)
        assertEquals(listOf("com.example.bank"), AppPrefs.getLockedApps())
    }
}
