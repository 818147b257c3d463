/*
 * Wraps an installed app's ApplicationInfo with its package name, its display label and a mutable
 * selection flag.
 */
package applock.privacy.security.onelab.oneapplock.data.model

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager

class AppEntry(
    val applicationInfo: ApplicationInfo,
    packageManager: PackageManager
) {
    val packageName: String = this.applicationInfo.packageName
    /**
     * The label is loaded once, in the constructor, and is not refreshed afterwards.
     */
    val label = this.applicationInfo.loadLabel(packageManager)
    var selected: Boolean = false
}
