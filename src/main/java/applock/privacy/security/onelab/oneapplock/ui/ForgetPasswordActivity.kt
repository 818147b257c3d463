/*
 * Lets a user who has forgotten the lock pattern set a new one. First the chosen security question
 * and typed answer are checked against AppPrefs. Then a new pattern is drawn twice and saved as
 * AppPrefs.password. The three stages share one layout: the question form, then a first-draw
 * listener and a confirm-draw listener that are swapped on the same PatternLockView. The first
 * drawing is kept in firstPattern and compared as a string with the second, and every failed check
 * goes through showErrorAndDisableInput.
 */
package applock.privacy.security.onelab.oneapplock.ui

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.ArrayAdapter
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.drawable.DrawableCompat
import applock.privacy.security.onelab.oneapplock.R
import applock.privacy.security.onelab.oneapplock.data.AppConstants
import applock.privacy.security.onelab.oneapplock.data.AppPrefs
import applock.privacy.security.onelab.oneapplock.extensions.disposeTo
import applock.privacy.security.onelab.oneapplock.extensions.getColorEx
import applock.privacy.security.onelab.oneapplock.extensions.hide
import applock.privacy.security.onelab.oneapplock.extensions.show
import applock.privacy.security.onelab.oneapplock.extensions.start
import com.afollestad.materialdialogs.MaterialDialog
import com.andrognito.patternlockview.PatternLockView
import com.andrognito.patternlockview.listener.PatternLockViewListener
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_forget_password.*
import java.util.concurrent.TimeUnit

class ForgetPasswordActivity : AppCompatActivity() {

    companion object {
        /**
         * Starts the screen with FLAG_ACTIVITY_NEW_TASK, which Android requires when the context
         * is not an Activity, and with the opening animation suppressed.
         */
        fun launch(context: Context) {
            val intent = Intent()
            intent.start(
                context = context,
                cls = ForgetPasswordActivity::class,
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION
            )
        }
    }

    /**
     * Both listeners are created in setupPatternListeners during onCreate, so showPatternStep and
     * storeFirstPattern must not run before that.
     */
    private lateinit var step1PatternLockViewListener: PatternLockViewListener//first pattern input
    private lateinit var step2PatternLockViewListener: PatternLockViewListener//second pattern input

    /**
     * Holds the first drawing as "row-column" items joined by ", ", e.g. dots
     * (0,0),(1,1),(2,2),(2,1) give "0-0, 1-1, 2-2, 2-1"; it stays empty until step 1 succeeds.
     */
    private var firstPattern: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forget_password)
        setSupportActionBar(toolbar)
        // Listeners are built before the question form is wired, so the save button can never
        // reach showPatternStep while they are uninitialised.
        setupPatternListeners()
        setupSecurityQuestion()
    }

    private fun setupSecurityQuestion() {
        // The four question texts are listed in the order of spinner positions 0 to 3, so the
        // selected position is the value compared on save.
        val securityQuestionsInStrings = arrayOf(
                R.string.oobe_setup_security_question_1,
                R.string.oobe_setup_security_question_2,
                R.string.oobe_setup_security_question_3,
                R.string.oobe_setup_security_question_4
        ).map { getString(it) }

        val adapter = ArrayAdapter<String>(this, R.layout.security_question_spinner_item,
                ArrayList<String>().apply {
                    addAll(securityQuestionsInStrings.toList())
                })
        adapter.setDropDownViewResource(R.layout.security_question_spinner_dropdown_item)
        security_question_spinner.adapter = adapter

        //listen for edit text on text change
        security_question_answer.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                //limit and indicator
                val length = s.toString().length
                // Shows the count against a limit of 30, e.g. 31 characters gives "31 / 30" in
                // red.
                answer_limit.text = "$length / 30"
                answer_limit.setTextColor(getColorEx(if (length > 30)
                    R.color.red else R.color.colorPrimaryDark))

                //tint the answer field red while it is empty
                val isHasText = length > 0
                val colorResId = if (isHasText) R.color.colorPrimaryDark else R.color.red
                DrawableCompat.setTint(security_question_answer.background, getColorEx(colorResId))
                // Typing resets the status line to the question prompt in white, which replaces
                // any earlier red error text.
                if (isHasText) {
                    oobe_lock_pattern_status.setTextColor(getColorEx(R.color.white))
                    setStatusText(R.string.oobe_setup_security_question)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })
        button_save.setOnClickListener {
            // The spinner position is compared with AppPrefs.lockType and the exact answer text
            // with AppPrefs.securityQuestion. Both must match to move on, otherwise the red error
            // is shown.
            val securityQuestionType = security_question_spinner.selectedItemPosition
            val securityAnswer = security_question_answer.text.toString()
            if (securityQuestionType == AppPrefs.lockType && securityAnswer == AppPrefs.securityQuestion)
                showPatternStep()
            else
                showErrorAndDisableInput(R.string.forget_pattern_invalid_security_answer)
        }
    }

    private fun showPatternStep() {
        security_question_container.hide()
        security_question_button_container.hide()
        pattern_lock_view.show()
        setStatusText(R.string.oobe_setup_lock_pattern_step_1)
        //swap listeners: detach step 2, attach step 1
        pattern_lock_view.removePatternLockListener(step2PatternLockViewListener)
        pattern_lock_view.addPatternLockListener(step1PatternLockViewListener)
    }

    private fun storeFirstPattern(pattern: List<PatternLockView.Dot>?) {
        pattern ?: return
        // Uses the same serialisation as the step 2 comparison, so both sides of the match are
        // built identically.
        firstPattern = pattern.joinToString { "${it.row}-${it.column}" }
        setStatusText(R.string.oobe_setup_lock_pattern_step_2)
        //swap listeners: detach step 1, attach step 2
        pattern_lock_view.removePatternLockListener(step1PatternLockViewListener)
        pattern_lock_view.addPatternLockListener(step2PatternLockViewListener)
    }

    private fun showResetDialog() {
        // The new pattern is saved before the dialog appears, so it is already in effect even if
        // the button is never tapped.
        AppPrefs.password = firstPattern
        //title, content, positive text and color, then callbacks and cancel behaviour
        MaterialDialog.Builder(this)
                .title(R.string.forget_pattern_reset_complete_title)
                .content(R.string.forget_pattern_reset_complete_content)
                .positiveText(R.string.unlock_first_hint_dialog_positive)
                .positiveColorRes(R.color.colorPrimary)
                .onPositive(MaterialDialog.SingleButtonCallback { dialog, _ ->
                    dialog.setOnDismissListener(null)
                    // With autoDismiss and cancelable off, this positive button is the only way
                    // the dialog closes, and it then finishes the activity.
                    dialog.dismiss()
                    finish()
                })
                .onNegative(MaterialDialog.SingleButtonCallback { dialog, _ ->
                    dialog.setOnDismissListener(null)
                })
                .cancelListener(DialogInterface.OnCancelListener { })
                .cancelable(false)
                .autoDismiss(false)
                .build()
                .show()
    }

    private fun setupPatternListeners() {
        step1PatternLockViewListener = object : PatternLockViewListener {
            //drawing started
            override fun onStarted() {
                // Resets the status colour to white, since an earlier error may have left it red.
                oobe_lock_pattern_status.setTextColor(applicationContext.getColorEx(R.color.white))
                setStatusText(R.string.oobe_setup_lock_pattern_step_1_hint)
            }

            override fun onCleared() {

            }

            override fun onProgress(pattern: List<PatternLockView.Dot>?) {
            }

            //drawing finished
            override fun onComplete(pattern: List<PatternLockView.Dot>?) {
                pattern ?: return
                // Patterns of fewer than four dots are refused. The step 1 listener stays
                // attached, so the user can try again once the error delay ends.
                if (pattern.size < 4) {
                    showErrorAndDisableInput(R.string.oobe_setup_lock_pattern_step_1_error)
                    return
                }
                storeFirstPattern(pattern)
                // Clears the drawn dots so the view is blank for the confirmation.
                pattern_lock_view.clearPattern()
            }

        }

        step2PatternLockViewListener = object : PatternLockViewListener {
            //drawing started
            override fun onStarted() {
                setStatusText(R.string.oobe_setup_lock_pattern_moving_hint)
            }

            override fun onCleared() {
            }

            override fun onProgress(pattern: List<PatternLockView.Dot>?) {
            }

            //drawing finished
            override fun onComplete(pattern: List<PatternLockView.Dot>?) {
                pattern ?: return
                // Compares the serialised second drawing with firstPattern. On a mismatch step 2
                // stays active and firstPattern is kept, so only the confirmation is redrawn.
                if (pattern.joinToString { "${it.row}-${it.column}" } != firstPattern) {
                    showErrorAndDisableInput(R.string.oobe_setup_lock_pattern_match_error)
                    return
                }

                pattern_lock_view.clearPattern()
                // Only a matching confirmation reaches the save-and-dialog step.
                showResetDialog()
            }
        }
    }

    private fun setStatusText(statusText: Int) {
        oobe_lock_pattern_status.text = getString(statusText)
    }

    /**
     * Runs in two main-thread stages separated by a delay of AppConstants.delayMillis on the
     * computation scheduler. The first stage saves the current pattern state colour, shows the
     * message in the error colour and disables input. The second stage restores that state colour
     * from the pair's second slot, clears the dots and enables input again. Errors are ignored.
     */
    private fun showErrorAndDisableInput(@StringRes redErrorText: Int) {
        //show the error in red with input disabled, then restore the pattern view after a delay
        Single.just(0)
                .observeOn(AndroidSchedulers.mainThread())
                .map(Function<Int, Pair<Int, Int>> {
                    val originalPatternStateColor = pattern_lock_view.correctStateColor
                    val originalPatternTextColor = oobe_lock_pattern_status.currentTextColor

                    setStatusText(redErrorText)
                    oobe_lock_pattern_status.setTextColor(applicationContext.getColorEx(R.color.patternErrorState))
                    pattern_lock_view.correctStateColor = applicationContext.getColorEx(R.color.patternErrorState)

                    pattern_lock_view.setInputEnabled(false)
                    Pair(originalPatternTextColor, originalPatternStateColor)
                }).delay(AppConstants.delayMillis, TimeUnit.MILLISECONDS, Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .map(Function<Pair<Int, Int>, Unit> {
                    pattern_lock_view.correctStateColor = it.second

                    pattern_lock_view.clearPattern()
                    pattern_lock_view.setInputEnabled(true)
                }).subscribeBy(onError = {
                    //ignore error
                }).disposeTo()
    }

}
