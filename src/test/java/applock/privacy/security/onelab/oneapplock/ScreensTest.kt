/*
 * Robolectric tests of the app's own screens: settings behind the pattern lock, changing the
 * pattern, resetting it through the security question, the about screen and the usage guide
 * animation. The init block enables the lock, stores the known pattern and sets
 * OneApplication.activeCount to zero before each test.
 */
package applock.privacy.security.onelab.oneapplock

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import applock.privacy.security.onelab.oneapplock.data.AppPrefs
import applock.privacy.security.onelab.oneapplock.ui.AboutActivity
import applock.privacy.security.onelab.oneapplock.ui.ChangePatternActivity
import applock.privacy.security.onelab.oneapplock.ui.ForgetPasswordActivity
import applock.privacy.security.onelab.oneapplock.ui.SettingsActivity
import applock.privacy.security.onelab.oneapplock.ui.UsagePermissionGuideActivity
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.airbnb.lottie.LottieAnimationView
import com.andrognito.patternlockview.PatternLockView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    init {
        AppPrefs.enabled = true
        AppPrefs.password = PATTERN
        OneApplication.activeCount = 0
    }

    /** The pattern view of the lock that covers the screen: the last view added to its content. */
    private fun Activity.lockPattern(): PatternLockView {
        val content = findViewById<ViewGroup>(android.R.id.content)
        // Reads the last child of the content frame because addContentView appends the lock after
        // the activity's layout.
        return content.getChildAt(content.childCount - 1).findViewById(R.id.pattern_lock_view)
    }

    private fun PatternLockView.drawAfterError(vararg dots: Int) {
        // After a refused pattern the view rejects input for a while, and a draw made during that
        // time would be ignored.
        waitUntil { isInputEnabled }
        draw(*dots)
    }

    private fun acceptDialog() =
            (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()

    @Test
    fun appScreensStayCoveredUntilTheStoredPatternIsDrawnEachTimeTheyComeBack() {
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val row = controller.get().findViewById<View>(R.id.change_pattern_item)
        // The row is hidden because the lock covered the content in onStart.
        assertFalse(row.isShown)
        // Dots 0,1,2,3 are wrong and keep the lock in place. Dots 0,1,2,5 match the stored
        // pattern, so the row appears and foreground is set.
        controller.get().lockPattern().draw(0, 1, 2, 3)
        assertFalse(row.isShown)
        controller.get().lockPattern().draw(0, 1, 2, 5)
        assertTrue(row.isShown)
        assertTrue(OneApplication.foreground)
        row.performClick()
        assertEquals(ChangePatternActivity::class.java.name,
                shadowOf(controller.get()).nextStartedActivity.component!!.className)

        // Stopping the only activity marks the app as left, and restarting it brings the lock
        // back.
        controller.pause().stop()
        assertFalse(OneApplication.foreground)
        controller.restart().resume()
        assertFalse(row.isShown)
    }

    @Test
    fun changePatternAsksForTheCurrentOneThenSavesANewOneDrawnTwice() {
        // Even with foreground set to true, this screen shows a lock and asks for the current
        // pattern before its form appears.
        OneApplication.foreground = true
        val activity = Robolectric.buildActivity(ChangePatternActivity::class.java).setup().get()
        val status = activity.findViewById<TextView>(R.id.oobe_lock_pattern_status)
        assertFalse(status.isShown)
        activity.lockPattern().draw(0, 1, 2, 5)
        assertTrue(status.isShown)

        val patternView = activity.findViewById<PatternLockView>(R.id.pattern_lock_view)
        // Three dots are too few, so 3,4,5,8 becomes the first draw. A different second draw is
        // refused and keeps the old password. Repeating 3,4,5,8 saves "1-0, 1-1, 1-2, 2-2", with
        // dot n at row n/3 and column n%3.
        patternView.draw(3, 4, 5)
        assertEquals(activity.getString(R.string.oobe_setup_lock_pattern_step_1_error), status.text)
        patternView.drawAfterError(3, 4, 5, 8)
        assertEquals(activity.getString(R.string.oobe_setup_lock_pattern_step_2), status.text)
        patternView.draw(3, 4, 5, 2)
        assertEquals(activity.getString(R.string.oobe_setup_lock_pattern_match_error), status.text)
        assertEquals(PATTERN, AppPrefs.password)
        patternView.drawAfterError(3, 4, 5, 8)
        assertEquals("1-0, 1-1, 1-2, 2-2", AppPrefs.password)
        acceptDialog()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun forgotPasswordChecksTheAnswerThenSavesANewPattern() {
        // The stored question is type 1 with the answer Paris. Choosing spinner item 1 and
        // answering Rome gives the invalid-answer status and keeps the pattern view hidden.
        AppPrefs.lockType = 1
        AppPrefs.securityQuestion = "Paris"
        val activity = Robolectric.buildActivity(ForgetPasswordActivity::class.java).setup().get()
        val status = activity.findViewById<TextView>(R.id.oobe_lock_pattern_status)
        val patternView = activity.findViewById<PatternLockView>(R.id.pattern_lock_view)
        val answer = activity.findViewById<EditText>(R.id.security_question_answer)
        activity.findViewById<Spinner>(R.id.security_question_spinner).setSelection(1)
        answer.setText("Rome")
        activity.findViewById<Button>(R.id.button_save).performClick()
        idle()
        assertEquals(activity.getString(R.string.forget_pattern_invalid_security_answer), status.text)
        assertFalse(patternView.isShown)

        // After the right answer the pattern view appears. Three dots are refused, and 6,7,8,5
        // drawn twice is saved as "2-0, 2-1, 2-2, 1-2".
        answer.setText("Paris")
        activity.findViewById<Button>(R.id.button_save).performClick()
        assertTrue(patternView.isShown)
        patternView.drawAfterError(6, 7, 8)
        assertEquals(activity.getString(R.string.oobe_setup_lock_pattern_step_1_error), status.text)
        patternView.drawAfterError(6, 7, 8, 5)
        patternView.draw(6, 7, 8, 5)
        assertEquals("2-0, 2-1, 2-2, 1-2", AppPrefs.password)
        acceptDialog()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aboutShowsTheVersionWithAnUpButton() {
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        assertEquals("Version: 1.0.5", activity.findViewById<TextView>(R.id.version).text)
        assertTrue(activity.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
        // Up navigation finishes the screen.
        activity.onSupportNavigateUp()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun usageGuidePlaysSlowlyAndClosesAtHalfway() {
        // The guide plays its toggle animation at 0.2 speed and closes once the animation stops
        // near halfway.
        val activity = Robolectric.buildActivity(UsagePermissionGuideActivity::class.java).setup().get()
        val animation = activity.findViewById<LottieAnimationView>(R.id.toggleAnimView)
        waitUntil { activity.isFinishing }
        assertEquals(0.2f, animation.speed)
        assertEquals(0.5f, animation.progress, 0.05f)
        assertFalse(animation.isAnimating)
    }
}
