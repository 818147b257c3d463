/*
 * The app's main screen, shown behind the lock from LockActivity, lists the apps in AppInfoCache
 * and walks the user through granting overlay and usage-access permissions. On first run, when
 * AppPrefs.enabled is false, it opens pattern setup and closes at once. Otherwise loadAppList
 * subscribes to the cache on a background thread and maps each emission into sections for the
 * adapter on the main thread. ensurePermissions chains a confirmation dialog, a wait for usage
 * access and a wait for overlay permission, then relaunches this activity. The chain's Disposable
 * is kept so that onResume can signal it and onDestroy can dispose it.
 */
package applock.privacy.security.onelab.oneapplock.ui

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import applock.privacy.security.onelab.oneapplock.OneApplication
import applock.privacy.security.onelab.oneapplock.R
import applock.privacy.security.onelab.oneapplock.cache.AppInfoCache
import applock.privacy.security.onelab.oneapplock.data.AppPrefs
import applock.privacy.security.onelab.oneapplock.data.model.AppItemState
import applock.privacy.security.onelab.oneapplock.extensions.disposeTo
import applock.privacy.security.onelab.oneapplock.permission.PermissionHelper
import applock.privacy.security.onelab.oneapplock.ui.adapter.AppInfoAdapter
import applock.privacy.security.onelab.oneapplock.ui.lock.LockActivity
import applock.privacy.security.onelab.oneapplock.ui.oobe.OobeSetupPatternActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.google.firebase.analytics.FirebaseAnalytics
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : LockActivity() {

    private val layoutManager = LinearLayoutManager(this)
    private val adapter = AppInfoAdapter(this)
    // Started again in onResume and stopped in onPause, so it only works while the screen is
    // visible; its appInfosSubject drives the list built in loadAppList.
    private val viewModel = AppInfoCache()

    // A PublishSubject delivers only to current subscribers, so a "check" sent while no permission
    // chain is subscribed is simply lost.
    private val permissionCheckEvent = PublishSubject.create<String>()
    // Holds the chain built by ensurePermissions; a non-null, not-yet-disposed value means a
    // permission flow is in progress.
    private var permissionDisposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i("Perf", "onCreate")
        setContentView(R.layout.activity_main)

        setSupportActionBar(toolbar)

        title = null

        // The return skips list loading and analytics, so nothing subscribes for an activity that
        // is already finishing.
        if (!AppPrefs.enabled) {
            launchSetupPattern()
            finish()
            return
        }

        setupRecyclerView()
        loadAppList()

        FirebaseAnalytics.getInstance(OneApplication.sApp).logEvent("mainpage_enter", Bundle())
        com.facebook.appevents.AppEventsLogger.newLogger(this).logEvent("mainpage_enter")
    }

    override fun onResume() {
        super.onResume()
        Log.i("Perf", "onResume")
        // Pairs with stop in onPause, so cache work resumes each time the screen comes back,
        // including after returning from system settings.
        viewModel.refresh()

        // Only nudges the permission chain while it is still live; otherwise the "check" would go
        // to a subject with no subscriber.
        permissionDisposable?.let {
            if (!it.isDisposed) {
                permissionCheckEvent.onNext("check")
            }
        }
    }

    override fun onPause() {
        super.onPause()
        viewModel.stop()
    }

    override fun onDestroy() {
        super.onDestroy()
        permissionDisposable?.dispose()
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_page_menu, menu)
        return true
    }

    // Each known item opens its screen and returns true to consume the click; unknown ids go to
    // the default handling.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.setting -> {
                SettingsActivity.start(this)
                true
            }
            R.id.about -> {
                AboutActivity.start(this)
                true
            }
            R.id.forget_password -> {
                ForgetPasswordActivity.launch(this)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    // A getter, so the root view is looked up on every read rather than cached.
    override val containerView: View get() = findViewById(R.id.root)

    private fun launchSetupPattern() {
        startActivity(Intent(this, OobeSetupPatternActivity::class.java))
    }


    private fun loadAppList() {
        viewModel
                .appInfosSubject
                .observeOn(Schedulers.computation())
                .map { entries ->
                    Log.i("Perf", "got app list")
                    // Each inner list is one section for the adapter. For example, with 3 entries
                    // and a permission missing, this yields two lists: [header card] and
                    // [separator, header, 3 app cards], 6 items in all.
                    val itemList = mutableListOf<List<AppItemState>>()
                    // The header card appears when either permission is missing, and disappears on
                    // the next emission after both are granted.
                    if (!PermissionHelper.hasUsageAccess(this)
                            || !PermissionHelper.hasOverlayPermission(this)) {
                        itemList += listOf(AppItemState().apply {
                            viewType = AppInfoAdapter.Companion.ViewType.VIEW_HEADER_CARD
                            // The card's payload is a callback, so tapping it in the adapter
                            // starts the same flow as ensurePermissions; its argument is ignored.
                            payload = { permission: String -> ensurePermissions() }
                        })
                    }

                    itemList.add(mutableListOf<AppItemState>().apply {
                        add(AppItemState().apply {
                            viewType = AppInfoAdapter.Companion.ViewType.VIEW_SECTION_SEPARATOR
                        })

                        add(AppItemState().apply {
                            viewType = AppInfoAdapter.Companion.ViewType.VIEW_SECTION_HEADER
                            payload = getString(R.string.locked_apps)
                        })
                        addAll(entries.map {
                            AppItemState().apply {
                                viewType = AppInfoAdapter.Companion.ViewType.VIEW_APP_CARD
                                payload = it
                            }
                        })

                    })

                    itemList
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onNext = {
                        adapter.updateItems(it)
                    },
                    onError = {
                    }
                ).disposeTo()

        // Reacts to preference changes only while patternEnabled is false, and runs on the main
        // thread because ensurePermissions shows a dialog.
        AppPrefs.changes
                .filter { !AppPrefs.patternEnabled }
                .observeOn(AndroidSchedulers.mainThread())
                .map {
                    ensurePermissions()
                    // Setting the flag to true makes the filter above reject later changes, so the
                    // permission flow is started once from here.
                    AppPrefs.patternEnabled = true
                }
                .subscribeBy(
                        onError = {

                        }
                ).disposeTo()
    }

    // Each "check" is mapped on the computation thread and then flattened into Observable.empty,
    // so this stream adds no items to the merge in ensurePermissions. Because the subject never
    // completes, it keeps the merged chain open.
    private fun observePermissionCheck(): Observable<Boolean> {
        return permissionCheckEvent
                .observeOn(Schedulers.computation())
                .map {
                    if (PermissionHelper.hasOverlayPermission(this)) {
                        PermissionHelper.hasUsageAccess(this)
                    }
                }
                .flatMap {
                    Observable.empty<Boolean>()
                }
    }

    // Does nothing when both permissions are already granted. Any earlier chain is disposed first,
    // so only one dialog and wait sequence runs at a time.
    private fun ensurePermissions() {
        if (!PermissionHelper.hasOverlayPermission(this)
                || !PermissionHelper.hasUsageAccess(this)) {
            FirebaseAnalytics.getInstance(OneApplication.sApp).logEvent("permission_accquire", Bundle())
            permissionDisposable?.let {
                if (!it.isDisposed) {
                    it.dispose()
                }
                permissionDisposable = null
            }

            // The dialog's answer is the only item reaching the steps below. Disposing this chain
            // also dismisses the dialog, through the cancellable set in showUnlockFirstDialog.
            permissionDisposable = Observable.merge(
                    showUnlockFirstDialog(R.string.permission_accquire_dialog_title,
                            R.string.permission_accquire_dialog_content),
                    observePermissionCheck()
            ).map {
                // A declined or cancelled dialog (false) becomes an error, which skips every later
                // step and goes straight to onError.
                if (!it) {
                    throw Exception("Fatal Error: applock might not work properly");
                }
            }
                    .flatMap {
                        PermissionHelper.waitForUsageAccess(this)
                    }
                    .map {
                        if (!it) {
                            throw Exception("Fatal Error: applock might not work properly");
                        }

                        // Once usage access is confirmed, this activity is started again before
                        // the wait for overlay permission begins.
                        startActivity(Intent(this, MainActivity::class.java))
                        it
                    }
                    .flatMap {
                        PermissionHelper.waitForOverlayPermission(this)
                    }
                    .map {
                        // After overlay permission, both success and error set
                        // OneApplication.foreground, restart MainActivity from the application
                        // context and show a toast. FLAG_ACTIVITY_NEW_TASK is needed because a
                        // non-activity context starts it.
                        if (!it) {
                            throw Exception("Fatal Error: applock might not work properly");
                        }
                        it
                    }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(
                            onNext = {
                                OneApplication.foreground = true
                                val intent = Intent(OneApplication.sApp, MainActivity::class.java)

                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                OneApplication.sApp.startActivity(intent)
                                Toast.makeText(this, R.string.permission_setup_completed, Toast.LENGTH_LONG).show()
                                FirebaseAnalytics.getInstance(OneApplication.sApp).logEvent("permission_success", Bundle())

                            },
                            onError = {
                                OneApplication.foreground = true
                                val intent = Intent(OneApplication.sApp, MainActivity::class.java)
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                OneApplication.sApp.startActivity(intent)
                                Toast.makeText(this, it.message, Toast.LENGTH_LONG).show()
                                FirebaseAnalytics.getInstance(OneApplication.sApp).logEvent("permission_failed", Bundle())
                            }
                    )
        }
    }

    // Emits true for the positive button and false for negative or cancel; it never completes. It
    // is built on the main thread because the dialog must be created there.
    private fun showUnlockFirstDialog(title: Int, content: Int): Observable<Boolean> {
        return Observable.create<Boolean> { emitter ->
            MaterialDialog.Builder(this)
                    .title(title)
                    .content(content)
                    .positiveText(R.string.unlock_first_hint_dialog_positive)
                    .positiveColorRes(R.color.colorPrimary)
                    .onPositive { dialog, _ ->
                        dialog.setOnDismissListener(null)
                        // With autoDismiss off, the dialog stays open unless dismissed here; the
                        // dismiss listener is cleared first.
                        dialog.dismiss()
                        // Guards against emitting after the subscriber has disposed, for example
                        // when ensurePermissions has replaced this chain.
                        if (!emitter.isDisposed) {
                            emitter.onNext(true)
                        }
                    }
                    .onNegative { dialog, _ ->
                        dialog.setOnDismissListener(null)
                        if (!emitter.isDisposed) {
                            emitter.onNext(false)
                        }
                    }
                    .cancelListener {
                        // Triggered by the back key only, since outside touches are disabled
                        // below; it is reported as a refusal.
                        if (!emitter.isDisposed) {
                            emitter.onNext(false)
                        }
                    }
                    .autoDismiss(false)
                    .canceledOnTouchOutside(false)
                    .build()
                    .apply { emitter.setCancellable { dismiss() } }
                    .show()
        }.subscribeOn(AndroidSchedulers.mainThread())
    }

    // Connects the list to the adapter that loadAppList's results are pushed into.
    private fun setupRecyclerView() {
        app_list.adapter = adapter
        app_list.layoutManager = layoutManager
    }
}
