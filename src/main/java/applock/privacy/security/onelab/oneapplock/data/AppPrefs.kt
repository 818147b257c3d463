/*
 * Keeps the app-lock settings in a Tray AppPreferences store, with each setting exposed as a typed
 * property that has a fixed default and goes through the private get and put helpers. Locked apps
 * are kept as one comma-joined string: getLockedApps splits it, while addLockedApp and
 * removeLockedApp rewrite the whole string. addLockedApp also pushes the added name on changes.
 */
package applock.privacy.security.onelab.oneapplock.data

import io.reactivex.subjects.PublishSubject
import applock.privacy.security.onelab.oneapplock.OneApplication
import net.grandcentrix.tray.AppPreferences

object AppPrefs {

    /**
     * Built on first access, so OneApplication.sApp is not read when this object
     * initialises.
     */
    private val prefsLazy = lazy { AppPreferences(OneApplication.sApp) }

    private val preferences get() = prefsLazy.value

    /**
     * Hot subject with no replay, so subscribers only see names added after they subscribe; in
     * this object only addLockedApp emits.
     */
    val changes: PublishSubject<String> = PublishSubject.create()

    private fun getBoolean(key: String, defaultValue: Boolean) = preferences.getBoolean(key, defaultValue)

    private fun putBoolean(key: String, value: Boolean) {
        preferences.put(key, value)
    }

    private fun getString(key: String, defaultValue: String): String {
        // The elvis fallback keeps the non-null return type even if the store hands back null.
        return preferences.getString(key, defaultValue) ?: defaultValue
    }

    private fun putString(key: String, value: String) {
        preferences.put(key, value)
    }

    private fun getInt(key: String, defaultValue: Int) = preferences.getInt(key, defaultValue)

    private fun putInt(key: String, value: Int) {
        preferences.put(key, value)
    }

    var enabled: Boolean
        get() = getBoolean(PrefKeys.ENABLED, false)
        set(enabled) = putBoolean(PrefKeys.ENABLED, enabled)

    var password: String
        get() = getString(PrefKeys.PASSWORD, "")
        set(newValue) = putString(PrefKeys.PASSWORD, newValue)

    /**
     * -1 is the value read back until a lock type has been stored.
     */
    var lockType: Int
        get() = getInt(PrefKeys.LOCK_TYPE, -1)
        set(lockType) = putInt(PrefKeys.LOCK_TYPE, lockType)

    var securityQuestion: String
        get() = getString(PrefKeys.SECURITY_QUESTION, "")
        set(newValue) = putString(PrefKeys.SECURITY_QUESTION, newValue)

    var lockedAppsCsv: String
        get() = getString(PrefKeys.LOCKED_APPS, "")
        set(newValue) = putString(PrefKeys.LOCKED_APPS, newValue)

    var fingerprintEnabled: Boolean
        get() = getBoolean(PrefKeys.FINGERPRINT_ENABLED, false)
        set(enabled) = putBoolean(PrefKeys.FINGERPRINT_ENABLED, enabled)

    var patternEnabled: Boolean
        get() = getBoolean(PrefKeys.PATTERN_ENABLED, false)
        set(enabled) = putBoolean(PrefKeys.PATTERN_ENABLED, enabled)

    /**
     * Splitting keeps empty parts, so an unset value "" gives [""], and "a,b" gives ["a", "b"].
     */
    fun getLockedApps(): MutableList<String> = lockedAppsCsv.split(",").toMutableList()

    /**
     * There is no duplicate check, so adding "a" twice to "a" stores "a,a". The write happens
     * before the emit, so a subscriber that reads lockedAppsCsv already sees the new entry.
     */
    fun addLockedApp(app: String) {
        val apps = getLockedApps()
        apps.add(app)
        lockedAppsCsv = apps.joinToString(",")
        changes.onNext(app)
    }

    fun removeLockedApp(app: String) {
        // The match ignores case and drops every copy: removing "A" from "a,b,a" leaves "b".
        // Nothing is emitted on changes.
        lockedAppsCsv = getLockedApps().filter { it.toLowerCase() != app.toLowerCase() }
            .joinToString(",")
    }
}
