/*
 * Publishes the installed-app list with the Google search app removed. refresh drops any earlier
 * subscription. It then takes AppListCache's cached list, or the next list AppListCache publishes
 * if the cache is empty, filters it and pushes it into appInfosSubject. stop cancels the
 * subscription, which matters only while still waiting for a published list.
 */
package applock.privacy.security.onelab.oneapplock.cache

import android.util.Log
import applock.privacy.security.onelab.oneapplock.applist.AppListCache
import applock.privacy.security.onelab.oneapplock.data.model.AppEntry
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.subjects.PublishSubject

class AppInfoCache {

    /**
     * A PublishSubject gives nothing to late subscribers, and a non-empty cache is emitted
     * synchronously inside refresh, so observers must subscribe before calling refresh.
     */
    val appInfosSubject = PublishSubject.create<List<AppEntry>>()

    private var disposable: Disposable? = null

    // Uses the cached list if there is one, otherwise waits for the next published list.
    private fun loadAppInfos(): Observable<List<AppEntry>> {
        val cache = AppListCache.cachedApps
        return when{
            cache.isNotEmpty() -> Observable.just(cache)
            else -> AppListCache.appsSubject.take(1)
        }
    }

    private fun subscribeToAppInfos() {
        // Starting from just(0) runs loadAppInfos at subscribe time, so each refresh reads the
        // cache as it is at that moment.
        val appInfos = Observable.just(0)
            .flatMap { loadAppInfos() }
            .map { GoogleSearchFilter.filterApps(it) }
        disposable = appInfos
            .subscribeBy(
                onError = ErrorLogger::logError,
                onNext = { appInfosSubject.onNext(it) }
            )
    }

    fun refresh() {
        disposable?.dispose()
        disposable = null
        subscribeToAppInfos()
    }

    fun stop() {
        disposable?.dispose()
        disposable = null
    }

    private object ErrorLogger {

        fun logError(throwable: Throwable) {
            Log.i("TAG", "$throwable")
        }
    }

    private object GoogleSearchFilter {

        fun filterApps(appEntries: List<AppEntry>): List<AppEntry> {
            val results = ArrayList<AppEntry>()
            for (appEntry in appEntries) {
                if (appEntry.packageName != "com.google.android.googlequicksearchbox") {
                    results.add(appEntry)
                }
            }
            return results
        }
    }
}
