/*
 * Shows the splash layout and decides which screen opens next at startup. If AppPrefs.enabled is
 * false it opens pattern setup. Otherwise it opens the main screen, at once when AppListCache
 * already holds apps, or after the first emission of AppListCache.appsSubject plus a 300 ms delay.
 * Both screens are started for a result, and whatever result comes back ends the splash.
 */
package applock.privacy.security.onelab.oneapplock.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import applock.privacy.security.onelab.oneapplock.R
import applock.privacy.security.onelab.oneapplock.applist.AppListCache
import applock.privacy.security.onelab.oneapplock.data.AppPrefs
import applock.privacy.security.onelab.oneapplock.extensions.disposeTo
import applock.privacy.security.onelab.oneapplock.ui.oobe.OobeSetupPatternActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_splash)

        // The branches are checked in order: setup not done, then a non-empty cached list, then
        // the subscription below.
        if (!AppPrefs.enabled)
            launchSetupPattern()
        else if (AppListCache.cachedApps.isNotEmpty()) {
            launchMainActivity()
        } else {
            // Wait for the first app list, then open the main screen
            AppListCache.appsSubject
                .take(1)
                .subscribeOn(Schedulers.computation())
                .delay(300, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onNext = { launchMainActivity() })
                .disposeTo()
        }
    }

    override fun onResume() {
        super.onResume()

    }

    override fun onPause() {
        super.onPause()
    }

    private fun launchSetupPattern() {
        // This repeats the check already made in onCreate, so the method can be called from
        // anywhere without reopening setup once it is enabled.
        if (!AppPrefs.enabled)
            startActivityForResult(Intent(this, OobeSetupPatternActivity::class.java), 2)
    }

    private fun launchMainActivity() {
        val intent = Intent(this, MainActivity::class.java)

        // Skips the transition animation, so the splash hands over to the main screen without a
        // visible switch.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)

        // Request code 1 is only a label here, because onActivityResult does not read it.
        startActivityForResult(intent, 1)

    }

    /**
     * Runs for request code 1 or 2 and for any result code, including cancel.
     */
    protected override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Close the splash screen once the started screen returns
        super.onBackPressed()
    }

}
