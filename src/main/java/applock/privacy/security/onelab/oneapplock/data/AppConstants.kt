/*
 * Holds fixed values: a list of package names for social, messaging, browser and photo apps, and a
 * delay of 800 milliseconds.
 */
package applock.privacy.security.onelab.oneapplock.data

object AppConstants {

    /**
     * Read-only list in the order written here.
     */
    val socialApps = listOf(
        "com.facebook.katana",
        "com.google.android.gm",

        "com.facebook.orca",
        "com.facebook.mlite",
        "com.facebook.lite",

        // LINE
        "jp.naver.line.android",

        // Wechat
        "com.tencent.mm",

        // Kik
        "kik.android",

        // TikTok
        "com.ss.android.ugc.trill",

        "com.google.android.youtube",
        "com.instagram.android",
        "org.telegram.messenger",
        "com.android.chrome",
        "com.google.android.apps.photos"
    )

    val delayMillis = 800L
}
