/*
 * Wraps a package name, reading its label and icon from the package manager and driving the shared
 * LockWindow for it. startListening shows the window only while registered is false;
 * pauseListening hides it and sets registered, which blocks showing until stopListening clears it.
 */
package applock.privacy.security.onelab.oneapplock.service

import android.graphics.drawable.Drawable
import applock.privacy.security.onelab.oneapplock.OneApplication
import applock.privacy.security.onelab.oneapplock.ui.lockwindow.LockWindow

class AppInfo(val app: String) {
    private var registered: Boolean = false

    val label: String
        get() {
            // Resolved again on every read; any failure, such as an unknown package, gives an
            // empty string.
            return try {
                OneApplication.sApp.packageManager.getPackageInfo(app, 0).applicationInfo
                    .loadLabel(OneApplication.sApp.packageManager).toString()
            } catch (e: Throwable) {
                ""
            }
        }

    val icon: Drawable?
        get() {
            return try {
                OneApplication.sApp.packageManager.getPackageInfo(app, 0).applicationInfo
                    .loadIcon(OneApplication.sApp.packageManager)
            } catch (e: Throwable) {
                null
            }
        }

    fun startListening() {
        if (!this.registered) {
            LockWindow.getInstance()?.show(this)
        }
    }

    fun refreshState() {
        LockWindow.getInstance()?.hide()
    }

    fun stopListening() {
        this.registered = false
    }

    fun pauseListening() {
        LockWindow.getInstance()?.hide()
        this.registered = true
    }
}
