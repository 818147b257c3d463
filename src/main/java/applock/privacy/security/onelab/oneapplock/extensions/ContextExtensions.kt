/*
 * Adds Context helpers to read a color resource and to check by package name whether an app is
 * installed.
 */
package applock.privacy.security.onelab.oneapplock.extensions

import android.content.Context
import android.content.pm.PackageManager

fun Context.getColorEx(colorId:Int):Int = resources.getColor(colorId)

fun Context.isAppInstalled(packageName: String): Boolean {
    return try {
        packageManager
            .getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
