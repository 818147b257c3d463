/*
 * Converts between dp and pixels using the system display density, and reads the height of the
 * default display.
 */
package applock.privacy.security.onelab.oneapplock.applist

import android.content.res.Resources
import android.graphics.Point
import android.view.WindowManager

object DisplayUtils {

    fun dpToPx(dp: Float): Int {
        val scale = Resources.getSystem().displayMetrics.density
        // Adding 0.5 before truncating rounds to the nearest value: 10 dp at density 2.75 gives
        // 27.5 + 0.5, so 28 px.
        return (dp * scale + 0.5f).toInt()
    }

    fun pxToDp(px: Float): Int {
        val scale = Resources.getSystem().displayMetrics.density
        return (px / scale + 0.5f).toInt()
    }

    fun getScreenHeight(winMgr: WindowManager): Int {
        val size = Point()
        winMgr.defaultDisplay.getSize(size)
        return size.y
    }
}
