/*
 * Shows one non-cancelable hint dialog over this activity's layout and finishes the activity when
 * its positive button is tapped.
 */
package applock.privacy.security.onelab.oneapplock.ui

import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import applock.privacy.security.onelab.oneapplock.R
import com.afollestad.materialdialogs.MaterialDialog

class HintDialogActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hint_dialog)
        showHintDialog()
    }

    private fun showHintDialog() {
        // Any throwable from building or showing the dialog is logged rather than thrown, and the
        // activity then stays open without the dialog.
        try {
            //title, content, positive text and color, then callback and cancel behaviour
            MaterialDialog.Builder(this)
                    .title(R.string.app_name)
                    .content(R.string.unlock_first_hint)
                    .positiveText(R.string.unlock_first_hint_dialog_positive)
                    .positiveColorRes(R.color.colorPrimary)
                    .onPositive(MaterialDialog.SingleButtonCallback { dialog, _ ->
                        dialog.setOnDismissListener(null)
                        // With cancelable and autoDismiss off, this button is the only way out of
                        // the dialog.
                        finish()
                    })
                    .cancelable(false)
                    .autoDismiss(false)
                    .build()
                    .show()
        }catch (ex : Throwable){
            Log.i("TAG",ex.toString())
        }
    }

}
