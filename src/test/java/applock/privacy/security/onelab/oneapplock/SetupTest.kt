/*
 * Robolectric tests of first-run setup: drawing a pattern twice, choosing a security question and
 * answer, and the effect of reset, back and skip, plus the splash screen waiting for the app list.
 * The property initializers build the setup activity before the init block runs, so
 * AppPrefs.enabled is turned off only after that activity exists.
 */
package applock.privacy.security.onelab.oneapplock

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import applock.privacy.security.onelab.oneapplock.applist.AppListCache
import applock.privacy.security.onelab.oneapplock.data.AppPrefs
import applock.privacy.security.onelab.oneapplock.ui.MainActivity
import applock.privacy.security.onelab.oneapplock.ui.SplashActivity
import applock.privacy.security.onelab.oneapplock.ui.oobe.OobeSetupPatternActivity
import com.andrognito.patternlockview.PatternLockView
import com.stepindicator.StepIndicatorView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SetupTest {

    private val activity = Robolectric.buildActivity(OobeSetupPatternActivity::class.java).setup().get()
    private val patternView = activity.findViewById<PatternLockView>(R.id.pattern_lock_view)
    private val status = activity.findViewById<TextView>(R.id.oobe_lock_pattern_status)
    private val step = activity.findViewById<StepIndicatorView>(R.id.step_indicator)

    init {
        AppPrefs.enabled = false
        idle()
    }

    /**
     * Waits out the input lock that follows a refused draw.
     */
    private fun drawAfterError(vararg dots: Int) {
        waitUntil { patternView.isInputEnabled }
        patternView.draw(*dots)
    }

    @Test
    fun patternTwiceThenQuestionEnablesTheLock() {
        // Three dots are refused and the step stays at 0. Four dots move setup to step 1, where a
        // different pattern is refused and the same one moves it to step 2 and saves PATTERN.
        patternView.draw(0, 1, 2)
        assertEquals(activity.getString(R.string.oobe_setup_lock_pattern_step_1_error), status.text)
        assertEquals(0, step.currentStep)

        drawAfterError(0, 1, 2, 5)
        assertEquals(1, step.currentStep)
        patternView.draw(0, 3, 6, 7)
        assertEquals(activity.getString(R.string.oobe_setup_lock_pattern_match_error), status.text)
        assertEquals(1, step.currentStep)

        drawAfterError(0, 1, 2, 5)
        assertEquals(2, step.currentStep)
        assertEquals(PATTERN, AppPrefs.password)
        // Saving without an answer only asks for one and leaves the lock disabled.
        activity.findViewById<Button>(R.id.button_save).performClick()
        idle()
        assertEquals(activity.getString(R.string.oobe_setup_security_answer), status.text)
        assertEquals(false, AppPrefs.enabled)

        // Spinner position 2 is saved as lockType 2. The counter shows the answer's length out of
        // 30, so "Rex" reads "3 / 30".
        activity.findViewById<Spinner>(R.id.security_question_spinner).setSelection(2)
        activity.findViewById<EditText>(R.id.security_question_answer).setText("Rex")
        assertEquals("3 / 30", activity.findViewById<TextView>(R.id.answer_limit).text.toString())
        activity.findViewById<Button>(R.id.button_save).performClick()
        assertTrue(AppPrefs.enabled)
        assertEquals(2, AppPrefs.lockType)
        assertEquals("Rex", AppPrefs.securityQuestion)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun resetGoesBackAndSkipStillEnables() {
        // Reset after one draw returns to step 0, and drawing 3,4,5,8 twice reaches the question.
        // Back then returns to step 1, where one more draw followed by skip enables the lock with
        // the new pattern.
        patternView.draw(0, 1, 2, 5)
        activity.findViewById<Button>(R.id.reset_button).performClick()
        idle()
        assertEquals(0, step.currentStep)
        patternView.draw(3, 4, 5, 8)
        patternView.draw(3, 4, 5, 8)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.security_question_container).visibility)
        activity.onBackPressed()
        idle()
        assertEquals(1, step.currentStep)
        patternView.draw(3, 4, 5, 8)
        activity.findViewById<Button>(R.id.button_skip).performClick()
        assertTrue(AppPrefs.enabled)
        assertEquals("1-0, 1-1, 1-2, 2-2", AppPrefs.password)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun splashWaitsForTheAppListWhenNoneIsCached() {
        // With no apps cached, the splash starts nothing. Once an app is installed and the cache
        // started, it opens MainActivity, and a second splash with a filled cache opens
        // MainActivity at once.
        AppPrefs.enabled = true
        waitUntil { AppListCache.cachedApps.isEmpty() }
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idle()
        assertNull(shadowOf(splash).nextStartedActivity)
        install("com.example.notes", "Notes")
        AppListCache.start()
        waitUntil { shadowOf(splash).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)

        val again = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }
}
