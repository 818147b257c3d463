/*
 * A settings screen behind the same lock as the other LockActivity screens. It sets a titled
 * toolbar with up navigation and one item that opens ChangePatternActivity. Other screens open it
 * through the static start helper.
 */
package applock.privacy.security.onelab.oneapplock.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import applock.privacy.security.onelab.oneapplock.R
import applock.privacy.security.onelab.oneapplock.extensions.start
import applock.privacy.security.onelab.oneapplock.ui.lock.LockActivity
import kotlinx.android.synthetic.main.activity_settings.*

class SettingsActivity : LockActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        setSupportActionBar(toolbar)

        title = getString(R.string.setting)
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setDisplayShowHomeEnabled(true)
        }
        setupChangePatternItem()
    }

    // Up is handled as a back press, so it returns to the previous screen rather than rebuilding a
    // parent.
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    private fun setupChangePatternItem() {

        change_pattern_item.setOnClickListener {
            ChangePatternActivity.start(this)
        }
    }

    companion object {
        /**
         * Entry point used by MainActivity's settings menu item; callers only need a Context.
         */
        fun start(context: Context) {
            Intent().start(context, SettingsActivity::class)
        }
    }
}
