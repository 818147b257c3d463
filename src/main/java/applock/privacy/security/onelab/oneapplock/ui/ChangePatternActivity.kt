/*
 * Lets the user replace the lock pattern in two passes on one PatternLockView. Only one of two
 * listeners is attached at a time. The first accepts a drawing of four or more dots, encodes it
 * into the pattern field and hands over to the second. The second saves the pattern to
 * AppPrefs.password only when a new drawing encodes to the same string, then shows a completion
 * dialog. Rejected drawings go through flashError, which colors the view as an error, blocks input
 * for AppConstants.delayMillis and then clears it.
 */
package applock.privacy.security.onelab.oneapplock.ui

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.annotation.StringRes
import applock.privacy.security.onelab.oneapplock.R
import applock.privacy.security.onelab.oneapplock.data.AppConstants
import applock.privacy.security.onelab.oneapplock.data.AppPrefs
import applock.privacy.security.onelab.oneapplock.extensions.disposeTo
import applock.privacy.security.onelab.oneapplock.extensions.getColorEx
import applock.privacy.security.onelab.oneapplock.extensions.start
import applock.privacy.security.onelab.oneapplock.ui.lock.LockActivity
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.andrognito.patternlockview.PatternLockView
import com.andrognito.patternlockview.listener.PatternLockViewListener
import kotlinx.android.synthetic.main.activity_change_pattern.*
import java.util.concurrent.TimeUnit

class ChangePatternActivity : LockActivity() {
    companion object {
        fun start(context: Context) = Intent().start(context, ChangePatternActivity::class)
    }

    private lateinit var step1PatternLockViewListener: PatternLockViewListener
    private lateinit var step2PatternLockViewListener: PatternLockViewListener

    /**
     * Encoded step 1 drawing; it stays empty until onPatternEntered runs, and it is the value step
     * 2 compares against and finally saves.
     */
    private var pattern = ""

    override val containerView: View
        get() = root_view

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_pattern)

        setSupportActionBar(toolbar)
        title = getString(R.string.change_password_title)

        supportActionBar?.apply {
            setDisplayShowHomeEnabled(true)
            setDisplayHomeAsUpEnabled(true)
        }

        showLockView()
        // Must run before the listener swap below, since both listeners are lateinit and touching
        // them earlier throws.
        initPatternListeners()

        // Removing step 2 first makes sure only the step 1 listener is attached when the screen
        // opens.
        pattern_lock_view.removePatternLockListener(step2PatternLockViewListener)
        pattern_lock_view.addPatternLockListener(step1PatternLockViewListener)
    }

    private fun onPatternEntered(dots: List<PatternLockView.Dot>?) {
        // A null dot list returns early, leaving the pattern and the active listener unchanged.
        pattern = dots?.joinToString(transform = DotToStringMapper::toPatternKey)
                ?: return

        setStatusText(R.string.oobe_setup_lock_pattern_step_2)

        pattern_lock_view.removePatternLockListener(step1PatternLockViewListener)
        pattern_lock_view.addPatternLockListener(step2PatternLockViewListener)
    }

    private fun showResetComplete() {
        // The new pattern is stored before the dialog appears, so it is already saved whatever
        // happens to the dialog.
        AppPrefs.password = pattern
        MaterialDialog.Builder(this@ChangePatternActivity)
                .title(R.string.forget_pattern_reset_complete_title)
                .content(R.string.forget_pattern_reset_complete_content)
                .positiveText(R.string.unlock_first_hint_dialog_positive)
                .positiveColorRes(R.color.colorPrimary)
                .onPositive(object : MaterialDialog.SingleButtonCallback {
                    // With autoDismiss off and cancelable false, this handler's explicit dismiss
                    // is what closes the dialog; onBackPressed then leaves the screen.
                    override fun onClick(materialDialog: MaterialDialog, which: DialogAction) {
                        materialDialog.setOnDismissListener(null)
                        materialDialog.dismiss()
                        onBackPressed()
                    }
                })
                .onNegative(DismissCallback)
                .cancelListener(CancelCallback)
                .cancelable(false)
                .autoDismiss(false)
                .build()
                .show()
    }

    private fun initPatternListeners() {
        step1PatternLockViewListener = object : PatternLockViewListener {
            override fun onStarted() {
                oobe_lock_pattern_status.setTextColor(applicationContext.getColorEx(
                        R.color.white))
                setStatusText(R.string.oobe_setup_lock_pattern_step_1_hint)
            }

            override fun onProgress(progressPattern: List<PatternLockView.Dot>?) {
                // Nothing to do here
            }

            override fun onCleared() {
                // Nothing to do here
            }

            override fun onComplete(dots: List<PatternLockView.Dot>?) {
                dots ?: return

                // A drawing of fewer than four dots is rejected and the step 1 listener stays
                // attached, so the user draws again.
                if (dots.size < 4) {
                    flashError(R.string.oobe_setup_lock_pattern_step_1_error)
                    return
                }
                onPatternEntered(dots)
                // onPatternEntered has already swapped the listeners, so the cleared grid is ready
                // for the confirming drawing.
                pattern_lock_view.clearPattern()
            }
        }

        step2PatternLockViewListener = object : PatternLockViewListener {
            override fun onStarted() {
                setStatusText(R.string.oobe_setup_lock_pattern_moving_hint)
            }

            override fun onProgress(progressPattern: List<PatternLockView.Dot>?) {
                // Nothing to do here
            }

            override fun onCleared() {
                // Nothing to do here
            }

            override fun onComplete(dots: List<PatternLockView.Dot>?) {
                dots ?: return

                // Compares encoded strings, so only the same dots in the same order match; a
                // mismatch keeps step 2 active with the step 1 pattern still stored.
                if (dots.joinToString(transform = DotToStringMapper::toPatternKey) != pattern) {
                    flashError(R.string.oobe_setup_lock_pattern_match_error)
                    return
                }
                pattern_lock_view.clearPattern()
                showResetComplete()
            }
        }
    }

    /**
     * Sets the status TextView to use the specific text.
     *
     * @param textId The string resource to set the TextView to
     */
    private fun setStatusText(@StringRes textId: Int) {
        oobe_lock_pattern_status.text = getString(textId)
    }

    /**
     * Sets the status TextView to display the error and shows the pattern in the
     * error color, restoring the pattern color and input after a delay.
     *
     * @param textId The string resource to show
     */
    private fun flashError(@StringRes textId: Int) {
        // The first map runs on the main thread to save colors, show the error and block input.
        // The delay then moves onto the computation scheduler, and the second map returns to the
        // main thread to restore the pattern's normal color, clear it and allow input again.
        Single.just(0)
                .observeOn(AndroidSchedulers.mainThread())
                .map {
                    val defCol: Int = oobe_lock_pattern_status.currentTextColor
                    val defPatCol: Int = pattern_lock_view.correctStateColor

                    setStatusText(textId)

                    oobe_lock_pattern_status.setTextColor(applicationContext.getColorEx(
                            R.color.patternErrorState))
                    pattern_lock_view.correctStateColor = applicationContext.getColorEx(
                            R.color.patternErrorState)
                    pattern_lock_view.isInputEnabled = false

                    Pair(defCol, defPatCol)
                }
                .delay(AppConstants.delayMillis, TimeUnit.MILLISECONDS, Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .map {
                    pattern_lock_view.correctStateColor = it.second
                    pattern_lock_view.clearPattern()
                    pattern_lock_view.isInputEnabled = true
                }
                .subscribeBy(onError = ErrorIgnorer::onError)
                .disposeTo()
    }

    private object ErrorIgnorer {
        @Suppress("UNUSED_PARAMETER")
        fun onError(error: Throwable) = Unit // Errors are ignored
    }

    /**
     * Only clears the dismiss listener; because autoDismiss is off, the dialog stays open.
     */
    private object DismissCallback : MaterialDialog.SingleButtonCallback {
        override fun onClick(materialDialog: MaterialDialog, which: DialogAction) {
            // Clear listener
            materialDialog.setOnDismissListener(null)
        }
    }

    /**
     * Does nothing; the dialog is built with cancelable(false), so back presses and outside
     * touches do not cancel it.
     */
    private object CancelCallback : DialogInterface.OnCancelListener {
        @Suppress("UNUSED_PARAMETER")
        override fun onCancel(dialog: DialogInterface?) {
            // Nothing to do here
        }
    }

    private object DotToStringMapper {
        /**
         * Encodes a dot as row-column; joined with the default separator, dots (0,0), (1,1),
         * (2,2), (2,1) give "0-0, 1-1, 2-2, 2-1".
         */
        fun toPatternKey(dot: PatternLockView.Dot): String = "${dot.row}-${dot.column}"
    }
}
