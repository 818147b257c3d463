/*
 * Covers an activity's content with a pattern lock whenever it starts while
 * OneApplication.foreground is false. showLockView hides the content and adds the lock on top of
 * it. Drawing a pattern equal to AppPrefs.password calls hideLockView, which removes the lock,
 * shows the content and sets the shared foreground flag. lockView is the only state and records
 * whether a lock is on screen.
 */
package applock.privacy.security.onelab.oneapplock.ui.lock

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import applock.privacy.security.onelab.oneapplock.OneApplication
import applock.privacy.security.onelab.oneapplock.R
import applock.privacy.security.onelab.oneapplock.data.AppPrefs
import com.andrognito.patternlockview.PatternLockView
import com.andrognito.patternlockview.listener.PatternLockViewListener

/**
 * Base of the app's own screens. Whenever one shows while the app is not in the foreground, its
 * content (containerView) is covered by the pattern lock until the stored pattern is drawn.
 */
open class LockActivity : AppCompatActivity() {

    /**
     * Returns the first child of the window's content frame, which is the activity's own layout;
     * addContentView appends the lock after it, so child 0 stays the layout.
     */
    open val containerView: View
        get() = findViewById<ViewGroup>(android.R.id.content).getChildAt(0)

    private var lockView: View? = null

    override fun onStart() {
        super.onStart()
        if (!OneApplication.foreground) {
            showLockView()
        }
    }

    fun showLockView() {
        // Returns early while a lock is already shown, so a second onStart does not stack a second
        // lock.
        if (lockView != null) {
            return
        }
        val view = layoutInflater.inflate(R.layout.window_lock_screen, null)
        view.findViewById<ImageView>(R.id.app_icon).setImageDrawable(applicationInfo.loadIcon(packageManager))
        view.findViewById<TextView>(R.id.app_name).setText(R.string.app_name)
        view.findViewById<View>(R.id.menu_icon).visibility = View.GONE
        val patternView = view.findViewById<PatternLockView>(R.id.pattern_lock_view)
        patternView.addPatternLockListener(object : PatternLockViewListener {
            override fun onStarted() {
            }

            override fun onProgress(progressPattern: List<PatternLockView.Dot>?) {
            }

            // The same "row-column, row-column" form that AppPrefs.password is stored in.
            override fun onComplete(pattern: List<PatternLockView.Dot>?) {
                // joinToString separates entries with ", ", so dots at row 0, columns 0, 1 and 2,
                // then row 1, column 2, give "0-0, 0-1, 0-2, 1-2".
                if (pattern?.joinToString { "${it.row}-${it.column}" } == AppPrefs.password) {
                    hideLockView()
                } else {
                    // A wrong pattern is cleared for another try, and nothing counts the failed
                    // attempts.
                    patternView.clearPattern()
                }
            }

            override fun onCleared() {
            }
        })
        containerView.visibility = View.INVISIBLE
        addContentView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT))
        lockView = view
    }

    private fun hideLockView() {
        (lockView?.parent as? ViewGroup)?.removeView(lockView)
        lockView = null
        containerView.visibility = View.VISIBLE
        // Once the flag is set, other lock screens that start afterwards skip the lock until
        // something sets it false again.
        OneApplication.foreground = true
    }
}
