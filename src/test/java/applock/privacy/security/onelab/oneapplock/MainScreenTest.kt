/*
 * Robolectric tests for the app list screen: its order and sections, locking by tapping rows, the
 * permission flow through usage-access and overlay settings, the cleanup of that flow, and the
 * menu. Kotlin runs initializers in declaration order, so the init block resets preferences,
 * installs a fixed set of apps and loads the list cache before the controller property builds
 * MainActivity.
 */
package applock.privacy.security.onelab.oneapplock

import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.os.Process
import android.provider.Settings
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import applock.privacy.security.onelab.oneapplock.applist.AppListCache
import applock.privacy.security.onelab.oneapplock.data.AppPrefs
import applock.privacy.security.onelab.oneapplock.ui.AboutActivity
import applock.privacy.security.onelab.oneapplock.ui.ForgetPasswordActivity
import applock.privacy.security.onelab.oneapplock.ui.MainActivity
import applock.privacy.security.onelab.oneapplock.ui.SettingsActivity
import applock.privacy.security.onelab.oneapplock.ui.UsagePermissionGuideActivity
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

/**
 * At a height of 1000dp the RecyclerView lays out every row of the short list at once, and rows()
 * can only see attached children.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class MainScreenTest {

    private val appOps = OneApplication.sApp.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager

    /**
     * Sets this app's GET_USAGE_STATS app-op mode. Each test starts at MODE_DEFAULT, and the flow
     * test switches to MODE_ALLOWED to grant access partway through.
     */
    private fun allowUsageAccess(mode: Int) =
            appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), OneApplication.sApp.packageName, mode)

    init {
        allowUsageAccess(AppOpsManager.MODE_DEFAULT)
        AppPrefs.enabled = true
        AppPrefs.patternEnabled = false
        AppPrefs.lockedAppsCsv = "com.example.zeta"
        OneApplication.foreground = true
        install("com.example.zeta", "Zeta")
        install("com.example.alpha", "Alpha")
        install("com.android.chrome", "Chrome")
        install("org.telegram.messenger", "Telegram")
        // Home is launchable but also a home screen, and Service has only the default category.
        // Neither appears in the expected list, and neither does Google.
        install("com.example.home", "Home", Intent.CATEGORY_LAUNCHER, Intent.CATEGORY_HOME)
        install("com.google.android.googlequicksearchbox", "Google")
        install("com.example.service", "Service", Intent.CATEGORY_DEFAULT)
        // Fills the app list cache now, so MainActivity finds the apps when it is created.
        AppListCache.AppListLoader.load(0)
    }

    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val list = activity.findViewById<RecyclerView>(R.id.app_list)

    private fun rows() = (0 until list.childCount).map { list.getChildAt(it) }

    /**
     * Waits for the first row that has an app name, then collects the names in screen order;
     * header rows have no app_name and are skipped.
     */
    private fun names(): List<String> {
        waitUntil { rows().any { it.findViewById<TextView>(R.id.app_name) != null } }
        return rows().mapNotNull { it.findViewById<TextView>(R.id.app_name)?.text?.toString() }
    }

    private fun row(name: String) = rows().first { it.findViewById<TextView>(R.id.app_name)?.text == name }

    @Test
    fun listsLaunchableAppsLockedFirstThenSocialOrderThenLabel() {
        // Locked Zeta comes first under the single locked-apps header. Telegram and Chrome come
        // next, ahead of Alpha even though Alpha is first by label. Home, Google and Service are
        // left out.
        assertEquals(listOf("Zeta", "Telegram", "Chrome", "Alpha"), names())
        assertEquals(activity.getString(R.string.locked_apps),
                rows().mapNotNull { it.findViewById<TextView>(R.id.section_title) }.single().text)
        assertTrue(rows()[0].findViewById<TextView>(R.id.card_cta) != null)
    }

    @Test
    fun tappingRowsLocksAndUnlocksAndFirstChangeAsksForPermissions() {
        names()
        // Locking Alpha adds it beside Zeta. Because this is the first change, it also shows the
        // permission dialog and turns patternEnabled on.
        row("Alpha").performClick()
        assertTrue(AppPrefs.getLockedApps().containsAll(listOf("com.example.zeta", "com.example.alpha")))
        idle()
        assertTrue(ShadowDialog.getLatestDialog() is MaterialDialog)
        assertTrue(AppPrefs.patternEnabled)
        // Unlocking Zeta leaves only Alpha, with empty entries filtered out before the comparison,
        // and no second dialog appears.
        row("Zeta").performClick()
        idle()
        assertEquals(listOf("com.example.alpha"), AppPrefs.getLockedApps().filter { it.isNotEmpty() })
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun scrollingThroughALongListChangesNoLock() {
        (10..40).forEach { install("com.example.app$it", "App $it") }
        AppListCache.AppListLoader.load(0)
        val long = Robolectric.buildActivity(MainActivity::class.java).setup().get().findViewById<RecyclerView>(R.id.app_list)
        waitUntil { long.adapter!!.itemCount > 30 }
        for (position in listOf(long.adapter!!.itemCount - 1, 0, 20, 0)) {
            long.scrollToPosition(position)
            idle()
        }
        assertEquals("com.example.zeta", AppPrefs.lockedAppsCsv)
    }

    @Test
    fun permissionFlowWaitsForUsageAccessThenOverlay() {
        names()
        // The card's button opens the permission dialog. Accepting it sends the user to
        // usage-access settings, and UsagePermissionGuideActivity is the last intent started.
        rows()[0].findViewById<TextView>(R.id.card_cta).performClick()
        idle()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        val guide = activity.awaitStarted { it.action == "android.settings.USAGE_ACCESS_SETTINGS" }.last()
        assertEquals(UsagePermissionGuideActivity::class.java.name, guide.component!!.className)

        // Granting usage access while the flow waits moves it on to overlay settings, and the
        // first intent started at that point reopens MainActivity.
        allowUsageAccess(AppOpsManager.MODE_ALLOWED)
        val reopened = activity.awaitStarted { it.action == Settings.ACTION_MANAGE_OVERLAY_PERMISSION }
        assertEquals(MainActivity::class.java.name, reopened.first().component!!.className)

        // With foreground false, granting the overlay permission ends the flow: it shows a
        // completion toast, sets foreground back to true and starts MainActivity again.
        OneApplication.foreground = false
        ShadowSettings.setCanDrawOverlays(true)
        waitUntil { ShadowToast.getLatestToast() != null }
        assertEquals(activity.getString(R.string.permission_setup_completed), ShadowToast.getTextOfLatestToast())
        assertTrue(OneApplication.foreground)
        assertEquals(MainActivity::class.java.name,
                shadowOf(OneApplication.sApp).nextStartedActivity.component!!.className)
    }

    @Test
    fun aNewRequestOrLeavingTheScreenEndsThePermissionFlowItsPollingAndItsDialog() {
        names()
        val cta = rows()[0].findViewById<TextView>(R.id.card_cta)
        cta.performClick()
        idle()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        activity.awaitStarted { it.action == "android.settings.USAGE_ACCESS_SETTINGS" }
        // Tapping the button again in the middle of the flow starts a new request. Destroying the
        // activity must then close its dialog and leave no polling running.
        cta.performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        controller.pause().stop().destroy()
        assertFalse(dialog.isShowing)
        assertNoPolling()
    }

    @Test
    fun refusingThePermissionDialogShowsTheError() {
        names()
        rows()[0].findViewById<TextView>(R.id.card_cta).performClick()
        idle()
        // Cancelling the dialog counts as refusing it and shows the fixed error toast.
        ShadowDialog.getLatestDialog().cancel()
        idle()
        assertEquals("Fatal Error: applock might not work properly", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun menuOpensSettingsAboutAndForgetPassword() {
        // Each menu item id is paired with the activity that it must start.
        val screens = listOf(R.id.setting to SettingsActivity::class.java, R.id.about to AboutActivity::class.java,
                R.id.forget_password to ForgetPasswordActivity::class.java)
        for ((item, screen) in screens) {
            shadowOf(activity).clickMenuItem(item)
            assertEquals(screen.name, shadowOf(activity).nextStartedActivity.component!!.className)
        }
    }
}
