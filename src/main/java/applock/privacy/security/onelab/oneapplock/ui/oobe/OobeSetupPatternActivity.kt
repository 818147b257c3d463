/*
 * Runs a three-step first-run setup: draw an unlock pattern, draw it again to confirm, then choose
 * a security question and answer it or skip. A PublishSubject of step numbers drives the screen.
 * onCreate, back navigation and both pattern steps push values into it, and one subscriber updates
 * the step indicator, changes which views are visible and attaches the pattern listener for that
 * step. The first pattern is kept as a row-column string and compared with the second, and a match
 * is written to AppPrefs.password. Errors turn the status line and pattern view red for
 * AppConstants.delayMillis, and then the colors are restored.
 */
package applock.privacy.security.onelab.oneapplock.ui.oobe

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ArrayAdapter
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.drawable.DrawableCompat
import applock.privacy.security.onelab.oneapplock.OneApplication
import applock.privacy.security.onelab.oneapplock.R
import applock.privacy.security.onelab.oneapplock.data.AppConstants
import applock.privacy.security.onelab.oneapplock.data.AppPrefs
import applock.privacy.security.onelab.oneapplock.extensions.disposeTo
import applock.privacy.security.onelab.oneapplock.extensions.getColorEx
import applock.privacy.security.onelab.oneapplock.extensions.hide
import applock.privacy.security.onelab.oneapplock.extensions.show
import applock.privacy.security.onelab.oneapplock.ui.MainActivity
import com.andrognito.patternlockview.PatternLockView
import com.andrognito.patternlockview.listener.PatternLockViewListener
import com.google.firebase.analytics.FirebaseAnalytics
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import kotlinx.android.synthetic.main.activity_oobe_setup_pattern.*
import java.util.concurrent.TimeUnit

class OobeSetupPatternActivity : AppCompatActivity() {

    /**
     * A PublishSubject does not replay values, so a step pushed before observeStep subscribes is
     * lost. Only 0, 1 and 2 change the layout. Any other value only moves the indicator and
     * removes both listeners.
     */
    private val currentStep = PublishSubject.create<Int>()

    private lateinit var step1PatternLockViewListener: PatternLockViewListener
    private lateinit var step2PatternLockViewListener: PatternLockViewListener

    /**
     * Holds the first drawn pattern until the confirm step compares against it. It is reset to an
     * empty string whenever step 0 is shown.
     */
    private var pattern: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_oobe_setup_pattern)
        setSupportActionBar(toolbar)
        title = ""

        // The order matters. The subscription must exist before the first onNext, and both
        // lateinit listeners must be set before the step handler runs, because
        // detachPatternListeners reads them.
        observeStep()

        initPatternListeners()

        setupControls()

        // setupControls has just set the indicator to 0, so this opens the screen on the
        // first-pattern step.
        currentStep.onNext(step_indicator.currentStep)

        FirebaseAnalytics.getInstance(OneApplication.sApp).logEvent("oobe_enter", Bundle())
    }

    /**
     * Moves back one step: 2 goes to 1, and 1 goes to 0. Only at step 0 does the activity handle
     * back normally. Going from 2 to 1 keeps the first pattern, and the password already saved
     * stays in AppPrefs.
     */
    override fun onBackPressed() {
        if (step_indicator.currentStep == 2) {
            currentStep.onNext(1)
        } else if (step_indicator.currentStep == 1) {
            currentStep.onNext(0)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * When dots is null, only the analytics event happens and the step does not change. The step-1
     * listener already returns early on null before calling this.
     */
    private fun handleFirstPattern(dots: MutableList<PatternLockView.Dot>?) {
        FirebaseAnalytics.getInstance(OneApplication.sApp).logEvent("oobe_step_2", Bundle())

        if (dots != null) {
            // Uses joinToString's default ", " separator. For example, dots (0,0), (1,1), (2,2)
            // become "0-0, 1-1, 2-2". The confirm step (step2PatternLockViewListener) must build its
            // string the same way, or the two patterns never compare equal.
            pattern = dots.joinToString { "${it.row}-${it.column}" }
            currentStep.onNext(1)
        }
    }

    /**
     * Stores the first-step string rather than dots, because the only caller reaches this after
     * the two strings compared equal.
     */
    private fun onPatternConfirmed(dots: MutableList<PatternLockView.Dot>?) {
        FirebaseAnalytics.getInstance(OneApplication.sApp).logEvent("oobe_step_3", Bundle())

        AppPrefs.password = pattern

        currentStep.onNext(2)
    }

    private fun finishSetup() {
        FirebaseAnalytics.getInstance(OneApplication.sApp).logEvent("oobe_complete", Bundle())

        startActivity(Intent(this, MainActivity::class.java))
        // Finishing removes setup from the back stack, so back from MainActivity does not return
        // here.
        finish()
    }

    private fun observeStep() {
        // Each emission first resets the status color to white and removes both listeners, then
        // sets up views for the new step.
        currentStep
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onNext = { value ->
                            step_indicator.setCurrentStep(value)
                            detachPatternListeners()
                            oobe_lock_pattern_status.setTextColor(applicationContext.getColorEx(R.color.white))

                            if (value == 0) {
                                pattern_lock_view.show()
                                security_question_container.hide()
                                security_question_button_container.hide()

                                reset_button.hide()
                                // Clearing here means returning to step 0, by back or reset,
                                // always starts a fresh pattern.
                                pattern = ""
                                showStatus(R.string.oobe_setup_lock_pattern_step_1)
                                // detachPatternListeners has just removed both listeners, so only
                                // the listener for the current step is active.
                                pattern_lock_view.addPatternLockListener(step1PatternLockViewListener)
                            } else if (value == 1) {
                                pattern_lock_view.show()
                                security_question_container.hide()
                                security_question_button_container.hide()

                                reset_button.show()
                                showStatus(R.string.oobe_setup_lock_pattern_step_2)
                                pattern_lock_view.addPatternLockListener(step2PatternLockViewListener)
                            } else if (value == 2) {
                                // No pattern listener is attached on this step, and the pattern
                                // view is hidden.
                                showStatus(R.string.oobe_setup_security_question)
                                pattern_lock_view.hide()

                                reset_button.hide()

                                security_question_container.show()
                                security_question_button_container.show()
                            }
                        },
                        onError = {
                        }
                ).disposeTo()
    }

    private fun showStatus(@StringRes status: Int) {
        oobe_lock_pattern_status.text = getString(status)
    }

    /**
     * The first map runs on the main thread. It records the current status and pattern colors
     * before overwriting them, then passes them on as a Pair. After the delay on the computation
     * scheduler, the chain switches back to the main thread to restore those colors, clear the
     * drawing and re-enable input. The error text itself stays until something else calls
     * showStatus.
     */
    private fun flashError(@StringRes error: Int) {
        Single
                .just(0)
                .observeOn(AndroidSchedulers.mainThread())
                .map {
                    val origStatusColor = oobe_lock_pattern_status.currentTextColor
                    val origPatternColor = pattern_lock_view.correctStateColor
                    showStatus(error)
                    oobe_lock_pattern_status.setTextColor(applicationContext.getColorEx(R.color.patternErrorState))
                    pattern_lock_view.setCorrectStateColor(applicationContext.getColorEx(R.color.patternErrorState))
                    // Blocks drawing while the error is shown, so a new pattern cannot complete
                    // before the restore runs.
                    pattern_lock_view.isInputEnabled = false
                    Pair(origStatusColor, origPatternColor)
                }
                .delay(AppConstants.delayMillis, TimeUnit.MILLISECONDS, Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .map {
                    oobe_lock_pattern_status.setTextColor(it.first)
                    pattern_lock_view.setCorrectStateColor(it.second)
                    pattern_lock_view.clearPattern()
                    pattern_lock_view.isInputEnabled = true
                }
                .subscribeBy(onError = {}).disposeTo()
    }

    /**
     * The step-1 listener checks the length and stores the first pattern. The step-2 listener
     * checks that the second drawing matches. Only one of them is attached at a time.
     */
    private fun initPatternListeners() {
        step1PatternLockViewListener = object : PatternLockViewListener {
            override fun onStarted() {
                oobe_lock_pattern_status.setTextColor(applicationContext.getColorEx(R.color.white))
                showStatus(R.string.oobe_setup_lock_pattern_step_1_hint)
            }

            override fun onProgress(progressPattern: MutableList<PatternLockView.Dot>?) {
            }

            override fun onComplete(dots: MutableList<PatternLockView.Dot>?) {
                if (dots == null) return
                // A pattern needs at least four dots
                if (dots.size < 4) {
                    flashError(R.string.oobe_setup_lock_pattern_step_1_error)
                    return
                }
                handleFirstPattern(dots)
                // Clears the drawing so the confirm step starts from an empty grid.
                pattern_lock_view.clearPattern()
            }

            override fun onCleared() {
            }
        }
        step2PatternLockViewListener = object : PatternLockViewListener {
            override fun onStarted() {
                showStatus(R.string.oobe_setup_lock_pattern_moving_hint)
            }

            override fun onProgress(progressPattern: MutableList<PatternLockView.Dot>?) {
            }

            override fun onComplete(dots: MutableList<PatternLockView.Dot>?) {
                if (dots == null) return
                val firstPattern = pattern
                // Uses the same format as the first step. The same dots in the same order give
                // equal strings, but the same dots in a different order do not. For example, "0-0,
                // 1-1" is not equal to "1-1, 0-0".
                val secondPattern = dots.joinToString { "${it.row}-${it.column}" }
                // On a mismatch the step stays at 1 and the first pattern is kept, so the user can
                // try the confirmation again.
                if (firstPattern != secondPattern) {
                    flashError(R.string.oobe_setup_lock_pattern_match_error)
                    return
                } else {
                    pattern_lock_view.clearPattern()
                    // Hides the view at once. The step-2 emission then hides it as well.
                    pattern_lock_view.visibility = View.GONE
                }
                onPatternConfirmed(dots)
            }

            override fun onCleared() {
            }
        }
    }

    private fun setupControls() {
        // Sets the indicator to 0 here, because onCreate reads currentStep back to choose the
        // first emission.
        step_indicator.setLabelColor(this.getColorEx(R.color.white))

        step_indicator.setCurrentStep(0)

        // Positions in this array are the spinner positions that the save button stores as
        // AppPrefs.lockType, so the order matters.
        val securityQuestionStringRes = arrayOf(R.string.oobe_setup_security_question_1,
                R.string.oobe_setup_security_question_2, R.string.oobe_setup_security_question_3,
                R.string.oobe_setup_security_question_4)

        val securityQuestionsList: MutableList<String> = arrayListOf()

        securityQuestionsList.addAll(securityQuestionStringRes.asIterable().map { getString(it) })

        val securityQuestionsAdapter = ArrayAdapter<String>(this,
                R.layout.security_question_spinner_item,
                securityQuestionsList)
        securityQuestionsAdapter.setDropDownViewResource(R.layout.security_question_spinner_dropdown_item)
        security_question_spinner.adapter = securityQuestionsAdapter

        security_question_answer.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Counts characters and shows them against 30. For example, 31 characters shows
                // "31 / 30" in red. This listener only changes colors; it does not shorten the
                // text.
                val length = s.toString().length
                answer_limit.text = "$length / 30"
                answer_limit.setTextColor(this@OobeSetupPatternActivity.getColorEx(when {
                    length > 30 -> R.color.red
                    else -> R.color.colorPrimaryDark
                }
                ))

                // The underline turns red when the field is empty, matching the tint the save
                // button applies on an empty answer.
                val colorRes = when {
                    length > 0 -> R.color.colorPrimaryDark
                    else -> R.color.red
                }
                DrawableCompat.setTint(security_question_answer.background, this@OobeSetupPatternActivity.getColorEx(colorRes))

                // Once any text is entered, the status goes back from an error message to the
                // question prompt in white.
                if (length > 0) {
                    oobe_lock_pattern_status.setTextColor(this@OobeSetupPatternActivity.getColorEx(R.color.white))
                    showStatus(R.string.oobe_setup_security_question)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        // Saves only a non-empty answer. An empty answer tints the field red and flashes an error,
        // and nothing is stored. Otherwise the spinner position, the answer and the enabled flag
        // are written, and then setup finishes.
        button_save.setOnClickListener {
            val selectedSpinnerItem = security_question_spinner.selectedItemPosition
            val securityAnswer = security_question_answer.text.toString()

            if (securityAnswer.isEmpty()) {
                DrawableCompat.setTint(security_question_answer.background, this.getColorEx(R.color.red))
                flashError(R.string.oobe_setup_security_answer)
                return@setOnClickListener
            }

            AppPrefs.lockType = selectedSpinnerItem
            AppPrefs.securityQuestion = securityAnswer
            AppPrefs.enabled = true

            finishSetup()
        }

        // Skipping stores no question or answer. It only enables the lock, which already has its
        // password from the confirm step.
        button_skip.setOnClickListener {
            AppPrefs.enabled = true
            finishSetup()
        }

        // The reset button is shown only on step 1, so in practice this returns to step 0 and
        // clears the first pattern.
        reset_button.setOnClickListener {
            onBackPressed()
        }
    }

    // Detaches both step listeners before the current step's listener is added again
    private fun detachPatternListeners() {
        pattern_lock_view.removePatternLockListener(step1PatternLockViewListener)
        pattern_lock_view.removePatternLockListener(step2PatternLockViewListener)
    }

}
