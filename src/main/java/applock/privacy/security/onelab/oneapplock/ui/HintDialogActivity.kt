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
        try {
            //title, content, positive text and color, then callback and cancel behaviour
            MaterialDialog.Builder(this)
                    .a(R.string.app_name)
                    .b(R.string.unlock_first_hint)
                    .c(R.string.unlock_first_hint_dialog_positive)
                    .d(R.color.colorPrimary)
                    .a(MaterialDialog.SingleButtonCallback { dialog, _ ->
                        dialog.setOnDismissListener(null)
                        finish()
                    })
                    .b(false)
                    .a(false)
                    .b()
                    .show()
        }catch (ex : Throwable){
            Log.i("TAG",ex.toString())
        }
    }

}
