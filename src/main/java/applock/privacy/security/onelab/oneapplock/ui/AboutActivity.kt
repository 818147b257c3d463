/*
 * Shows the about screen with a toolbar serving as the action bar, whose up arrow goes back, and a
 * fixed version label.
 */
package applock.privacy.security.onelab.oneapplock.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import applock.privacy.security.onelab.oneapplock.R
import applock.privacy.security.onelab.oneapplock.extensions.start
import kotlinx.android.synthetic.main.activity_about.*

class AboutActivity : AppCompatActivity() {
    companion object {
        fun start(context: Context) = Intent().start(context, AboutActivity::class)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        setSupportActionBar(toolbar)

        // The non-null assertion relies on setSupportActionBar above having just installed the
        // toolbar.
        supportActionBar!!.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            setTitle(R.string.about)
        }

        version.text = "Version: 1.0.5"
    }

    override fun onSupportNavigateUp(): Boolean {

        // Up behaves as back; returning true marks the navigation as handled.
        onBackPressed()
        return true
    }
}
