/*
 * Builds a sorted list of launchable installed apps, keeps it in cachedApps and pushes it through
 * appsSubject. start() loads the list once on an IO thread, then registers a package receiver;
 * stop() unregisters it. On a package removal, the receiver drops that package's saved lock
 * setting if the package is really gone, but it does not reload the list. Three comparators,
 * applied as successive stable sorts, give the list its final order.
 */
package applock.privacy.security.onelab.oneapplock.applist

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.util.Log
import applock.privacy.security.onelab.oneapplock.OneApplication
import applock.privacy.security.onelab.oneapplock.data.AppConstants
import applock.privacy.security.onelab.oneapplock.data.AppPrefs
import applock.privacy.security.onelab.oneapplock.data.model.AppEntry
import applock.privacy.security.onelab.oneapplock.extensions.disposeTo
import applock.privacy.security.onelab.oneapplock.extensions.isAppInstalled

object AppListCache {
    /**
     * Only queryApps writes this, so it holds the last loaded list for readers that subscribe
     * after the subject has emitted.
     */
    var cachedApps: List<AppEntry> = emptyList()
        private set
    /**
     * A PublishSubject hands each list only to observers already subscribed when start() emits it.
     */
    val appsSubject = PublishSubject.create<List<AppEntry>>()

    val homeLauncherPackages: List<String>
        get() {
            val pm = OneApplication.sApp.packageManager
            val mainIntent = Intent(Intent.ACTION_MAIN)
            mainIntent.addCategory(Intent.CATEGORY_HOME)
            val appList = pm.queryIntentActivities(mainIntent, 0)
            return appList.map { it.activityInfo.packageName }
        }

    private fun queryApps(): List<AppEntry> {
    Log.i("Perf", "queryAppsAsCahce in")
        val pm = OneApplication.sApp.packageManager

        // GET_ACTIVITIES is needed so the activities array checked by the first filter is filled
        // in.
        val packages = pm.getInstalledPackages(PackageManager.GET_ACTIVITIES or PackageManager.GET_INTENT_FILTERS)
        val locked = AppPrefs.getLockedApps()
        // Read once into a local so the launcher query is not repeated for every package.
        val homeLauncherPackages = homeLauncherPackages
        // Launchable apps other than this app and the home launchers
        cachedApps =
        packages
                .filter { it.activities?.isNotEmpty() ?: false }
                .filter { pm.getLaunchIntentForPackage(it.packageName) != null }
                .filter { it.packageName.toLowerCase() != OneApplication.sApp.packageName.toLowerCase() }
                .filter { !homeLauncherPackages.contains(it.packageName) }
                .map { AppEntry(it.applicationInfo, pm) }
                .map { it.apply { this.selected = locked.contains(it.packageName) } }
                .sortedWith(LabelComparator)
                .sortedWith(WhitelistComparator)
                .sortedWith(LockedFirstComparator)
Log.i("Perf", "queryAppsAsCahce out")
        return cachedApps
    }


    object LabelComparator : Comparator<AppEntry> {
        override fun compare(p0: AppEntry, p1: AppEntry): Int {
            return compareByLabel(p0,p1)
        }

        private fun compareByLabel(left: AppEntry, right: AppEntry) =
                left.label.toString().compareTo(right.label.toString())


    }

    object WhitelistComparator : Comparator<AppEntry> {
        override fun compare(p0: AppEntry, p1: AppEntry): Int {
            return compareByWhitelist(p0,p1)
        }

        // Apps missing from the list rank last
        private fun compareByWhitelist(left: AppEntry, right: AppEntry): Int {
            var rankLeft = AppConstants.socialApps.indexOf(left.packageName)
            rankLeft = if (rankLeft < 0) Integer.MAX_VALUE else rankLeft

            var rankRight = AppConstants.socialApps.indexOf(right.packageName)
            rankRight = if (rankRight < 0) Integer.MAX_VALUE else rankRight

            // Ranks are never negative, so the subtraction stays in range; two unlisted apps give
            // MAX_VALUE minus MAX_VALUE, which is zero.
            return rankLeft - rankRight
        }
    }

    object LockedFirstComparator : Comparator<AppEntry> {
        override fun compare(p0: AppEntry, p1: AppEntry): Int {
            return compareByLocked(p0,p1)
        }

        private fun compareByLocked(left: AppEntry, right: AppEntry): Int {
            // Selected entries, which mark locked apps, sort first; two entries in the same state
            // compare equal, so their earlier order stays.
            if (left.selected && right.selected) {
                return 0
            } else if (left.selected) {
                return -1
            } else if (right.selected) {
                return 1
            }
            return 0
        }
    }

    class PackageChangeReceiver : BroadcastReceiver() {
        class PackageEventHandler(val intent: Intent?){
            /**
             * onReceive sets this after subscribing; the null-safe dispose covers the case where
             * handleEvent finishes before it is set.
             */
            var disposable :Disposable?=null
            // Drops the lock setting of an app that is no longer installed
            fun handleEvent(index: Int): Int {
                Log.i("TAG", "onReceive")
                if (intent != null && intent.action == Intent.ACTION_PACKAGE_REMOVED) {
                    Log.i("TAG", "remove app")
                    val uri = intent.data
                    if (uri != null) {
                        // The intent data has the form package:<name>, so package:com.example.app
                        // becomes com.example.app.
                        val appPackage = uri.toString().replace("package:", "")
                        // A removal broadcast also arrives during an app update, so the setting is
                        // kept while the package is still installed.
                        if (!OneApplication.sApp.isAppInstalled(appPackage)) {
                            AppPrefs.removeLockedApp(appPackage)
                        }
                    }
                }
                disposable?.dispose()
                return 0
            }

        }
        object PackageEventErrorLogger{
            fun logError(error: Throwable){

            }

        }
        override fun onReceive(context: Context?, intent: Intent?) {
            val handler = PackageEventHandler(intent)
            // Runs the preference work on the computation scheduler instead of the main thread;
            // the value 0 only starts the chain.
            val disposable = Observable.just(0).subscribeOn(Schedulers.computation())
                    .map(handler::handleEvent)
                    .subscribeBy(onError = PackageEventErrorLogger::logError)
            handler.disposable = disposable
        }
    }

    private var packageChangeReceiver: BroadcastReceiver? = null
    private fun registerPackageReceiver() {
        // One receiver instance is reused, so a later unregister refers to the same object that
        // was registered.
        if (packageChangeReceiver == null) {
            packageChangeReceiver = PackageChangeReceiver()
        }
        val iFilter = IntentFilter()
        iFilter.addAction(Intent.ACTION_PACKAGE_ADDED)
        iFilter.addAction(Intent.ACTION_PACKAGE_REMOVED)
        iFilter.addAction(Intent.ACTION_PACKAGE_CHANGED)
        // Package broadcasts carry a package: data URI, and without this scheme the filter would
        // not match them.
        iFilter.addDataScheme("package")
        val ret: Intent? = OneApplication.sApp.registerReceiver(packageChangeReceiver, iFilter)
        Log.i("TAG", ret.toString())
    }

    private fun unregisterPackageReceiver() {
        try {
            // Any exception, such as when the receiver was never registered, is swallowed so that
            // stop() does not throw.
            OneApplication.sApp.unregisterReceiver(packageChangeReceiver)
        } catch (e: Exception) {
        }

    }
    object AppListLoader{
        fun load(index:Int): List<AppEntry>{
            return queryApps()
        }

    }
    object AppListUpdater{
       fun updateCache(contentList:List<AppEntry>){
        appsSubject.onNext(contentList)
       }
    }
    object AppListErrorLogger{
      fun logError(error:Throwable){

      }

    }
    fun start() {
        Observable.just(0).subscribeOn(Schedulers.io())
                .map(AppListLoader::load)
                .subscribeBy(onError = AppListErrorLogger::logError, onNext = AppListUpdater::updateCache).disposeTo()
        registerPackageReceiver()
    }

    fun stop() {
        unregisterPackageReceiver()
    }
}
