/*
 * Holds the string keys that preference values are saved under, so reading and writing one value
 * through the same constant keeps both sides matched.
 */
package applock.privacy.security.onelab.oneapplock.data

/**
 * The keys that AppPrefs stores its values under.
 */
object PrefKeys {
    const val ENABLED = "enabled"
    const val PASSWORD = "password"
    const val LOCK_TYPE = "lock_type"
    const val SECURITY_QUESTION = "security_question"
    const val LOCKED_APPS = "locked_apps"
    const val FINGERPRINT_ENABLED = "fingerprint_enabled"
    const val PATTERN_ENABLED = "pattern_enabled"
}
