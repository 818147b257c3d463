/*
 * Shows a full-screen overlay that asks for an unlock pattern in front of a given app, and takes
 * it away again when the caller hides it. Construction inflates the layout, sizes the ad area and
 * builds the window parameters once. show records the app, fills in its icon and label, and adds
 * the view to the WindowManager. It then sets shown and may request an ad. A completed pattern
 * either clears the lock state or flashes an error and re-enables input. hide fades the view out,
 * removes it, and resets shown and currentApp, which the ad listener also reads.
 */
package applock.privacy.security.onelab.oneapplock.ui.lockwindow

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewPropertyAnimator
import android.view.WindowManager
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import applock.privacy.security.onelab.oneapplock.OneApplication
import applock.privacy.security.onelab.oneapplock.R
import applock.privacy.security.onelab.oneapplock.applist.DisplayUtils
import applock.privacy.security.onelab.oneapplock.data.AppPrefs
import applock.privacy.security.onelab.oneapplock.extensions.getColorEx
import applock.privacy.security.onelab.oneapplock.extensions.disposeTo
import applock.privacy.security.onelab.oneapplock.extensions.shake
import applock.privacy.security.onelab.oneapplock.extensions.safeRemoveView
import applock.privacy.security.onelab.oneapplock.service.AppInfo
import applock.privacy.security.onelab.oneapplock.ui.ForgetPasswordActivity
import applock.privacy.security.onelab.oneapplock.ui.HintDialogActivity
import com.andrognito.patternlockview.PatternLockView
import com.andrognito.patternlockview.listener.PatternLockViewListener
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.firebase.analytics.FirebaseAnalytics
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

// 管理密码锁定窗口
class LockWindow(private val context: Context) {

    companion object {
        /**
         * Each new LockWindow overwrites this in init, so getInstance returns the most recently
         * built window, or null before any exists.
         */
        private var INSTANCE: LockWindow? = null

        fun getInstance(): LockWindow? {
            return INSTANCE
        }
    }

    /**
     * Built once by setupWindowParams and reused by every addView call in show.
     */
    private lateinit var windowLayoutParam: WindowManager.LayoutParams

    // 窗口布局
    private lateinit var windowLayout: View
    /**
     * Holds the fade-out started by hide; show cancels it before adding the view again.
     */
    private var animator: ViewPropertyAnimator? = null
    private lateinit var windowManager: WindowManager
    private lateinit var lockPatternView: PatternLockView
    private lateinit var appIcon: ImageView
    private lateinit var appName: TextView
    private lateinit var menuIcon: ImageView
    private lateinit var adContainer: RelativeLayout
    /**
     * Replaced on every loadAd call, which destroys the previous one first.
     */
    private var adView: AdView? = null

    private var currentApp: AppInfo? = null
    private var screenHeight = 0
    /**
     * show sets this to true and hide sets it to false; hide's filter and
     * BannerAdListener.onAdLoaded read it.
     */
    private var shown = false
    private var showAds = false
    /**
     * Holds hide's subscription so that its own onNext can dispose it.
     */
    private var disposable: Disposable? = null

    /**
     * Registers this object as the shared instance, then prepares views and window parameters so
     * show can be called right after construction.
     */
    init {
        INSTANCE = this
        setupWindow()
    }

    fun setShown(isShown: Boolean) {
        this.shown = isShown
    }

    fun isShown(): Boolean {
        return shown
    }

    /**
     * The isInitialized guards make view lookup and WindowManager lookup happen once, but the
     * screen height, ad sizing and listener setup run on every call; only init calls it here.
     */
    private fun setupWindow() {
        if (!::windowLayout.isInitialized) {

            windowLayout = LayoutInflater.from(context).inflate(R.layout.window_lock_screen, null)

            lockPatternView = windowLayout.findViewById(R.id.pattern_lock_view)
            appIcon = windowLayout.findViewById(R.id.app_icon)
            appName = windowLayout.findViewById(R.id.app_name)
            menuIcon = windowLayout.findViewById(R.id.menu_icon)
            adContainer = windowLayout.findViewById(R.id.ad_container)
        }

        if (!::windowManager.isInitialized) {
            (context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)?.let {
                windowManager = it
            }
        }

        screenHeight =
            DisplayUtils.pxToDp(DisplayUtils.getScreenHeight(windowManager).toFloat())
        // screenHeight is in dp, and ads are shown only when it is at least
        // 600; a 640 dp screen gives 640 - 300 = 340 >= 300, so ads are on.
        showAds = (screenHeight - 300) >= 300

        // 如果显示广告，广告容器高度设为250dp
        if (showAds) {
            // 250 dp matches the height of the MEDIUM_RECTANGLE ad requested in loadAd.
            val lp = adContainer.layoutParams
            lp.height = DisplayUtils.dpToPx(250f)
            adContainer.layoutParams = lp
        }

        setupWindowParams()

        setupListeners()
    }

    // 设置监听
    private fun setupListeners() {

        // Only onComplete acts; the other callbacks are empty.
        lockPatternView.addPatternLockListener(object : PatternLockViewListener {
            override fun onCleared() {

            }

            // Each dot becomes "<row>-<column>" and dots are joined with the default ", " separator; this
            // text must equal AppPrefs.password exactly to unlock. A null pattern becomes an empty
            // text.
            override fun onComplete(pattern: MutableList<PatternLockView.Dot>?) {
                val password = pattern?.joinToString {
                    it.row.toString() + "-" + it.column.toString()
                } ?: ""
                // For example, dots (0,0), (0,1) and (1,1) give "0-0, 0-1, 1-1", which must match
                // the stored text character for character.
                if (password == AppPrefs.password) {
                    clearLockState()
                } else {
                    triggerWrongPattern()
                }
            }

            override fun onStarted() {
            }

            override fun onProgress(progressPattern: MutableList<PatternLockView.Dot>?) {
            }
        })

        // Tapping the menu icon opens the popup with the forget-password entry.
        menuIcon.isClickable = true
        menuIcon.setOnClickListener {
            showPopupMenu(it)
        }

        lockPatternView.setEnableHapticFeedback(false)
    }

    /**
     * Runs the first-unlock hint, then refreshState on the current app, then clears the drawn
     * pattern; nothing here removes the window or changes shown.
     */
    private fun clearLockState() {

        showUnlockFirstHint()

        currentApp?.refreshState()
        lockPatternView.clearPattern()
    }

    // 图案错误时抖动并显示错误颜色，400ms后恢复
    private fun triggerWrongPattern() {
        // The first step runs on the main thread: it shakes the view, paints the pattern in the
        // error color, blocks input and passes the old color on. After 400 ms on the computation
        // scheduler, the second step returns to the main thread to restore the color, clear the
        // pattern and allow input again. Errors are swallowed.
        Single.just(0)
            .observeOn(AndroidSchedulers.mainThread())
            .map(io.reactivex.functions.Function<Int, Pair<Int?, Int>> {

                lockPatternView.shake(
                    80,
                    10
                )

                // The original color is saved so the delayed step can put it back; swapping the
                // correct-state color is what makes the drawn dots show the error color.
                val correctStateColor = lockPatternView.getCorrectStateColor()
                lockPatternView.setCorrectStateColor(
                    lockPatternView.context.getColorEx(
                        R.color.patternErrorState
                    )
                )
                lockPatternView.setInputEnabled(false)
                // The first element of the pair is always null; only the saved color is used
                // downstream.
                Pair<Int?, Int>(null, correctStateColor)
            })
            .delay(400L, TimeUnit.MILLISECONDS, Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .map(io.reactivex.functions.Function<Pair<Int?, Int>, Unit> {

                lockPatternView.setCorrectStateColor(it.second)
                lockPatternView.clearPattern()
                lockPatternView.setInputEnabled(true)
            })
            .subscribeBy(onError = {})
            .disposeTo()
    }


    /**
     * Returns early once the parameters exist, so repeated setup keeps the same object.
     */
    private fun setupWindowParams() {
        if (::windowLayoutParam.isInitialized) {
            return
        }

        // From Android O on, apps must use TYPE_APPLICATION_OVERLAY for overlay windows; older
        // versions use TYPE_PRIORITY_PHONE.
        val layoutType =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            else WindowManager.LayoutParams.TYPE_PRIORITY_PHONE

        // MATCH_PARENT in both directions covers the whole screen. FLAG_NOT_FOCUSABLE keeps key
        // focus away from this window.
        windowLayoutParam = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, layoutType,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                    or WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                    or WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
            PixelFormat.RGBA_8888
        )
        windowLayoutParam.gravity = Gravity.CENTER
        windowLayoutParam.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    /**
     * Reads the icon and label on a computation thread, then sets both views on the main thread;
     * any error is ignored and the views keep their old content.
     */
    fun setCurrentApp(app: AppInfo) {

        Observable.just(0)

            .observeOn(Schedulers.computation())
            .map(object : io.reactivex.functions.Function<Int, Pair<Drawable?, String>> {
                override fun apply(t: Int): Pair<Drawable?, String> {
                    return Pair<Drawable?, String>(app.icon, app.label)
                }
            })
            .observeOn(AndroidSchedulers.mainThread())
            .map(object : io.reactivex.functions.Function<Pair<Drawable?, String>, Unit> {
                override fun apply(t: Pair<Drawable?, String>) {
                    appIcon.setImageDrawable(t.first)


                    appName.text = t.second
                }
            })
            .subscribeBy(onError = {})
            .disposeTo()
    }

    /**
     * @description: 显示窗口
     */
    fun show(app: AppInfo) {
        Log.i("TAG", "window show")
        // Stops a pending fade from a previous hide before the view is added again.
        animator?.cancel()

        currentApp = app

        setCurrentApp(app)

        // hide leaves the view at alpha 0, so it must be made opaque before it is shown again.
        windowLayout.alpha = 1f

        // The view must not already be attached to the WindowManager when this runs.
        windowManager.addView(windowLayout, windowLayoutParam)

        shown = true

        val bundle = Bundle()
        // The analytics event carries app.app under the key "app".
        bundle.putString("app", app.app)
        // Runs after shown is set, so an ad that loads at once passes the isShown check in
        // BannerAdListener.
        loadAd()

        FirebaseAnalytics.getInstance(OneApplication.sApp).logEvent("lockscreen_show", bundle)
    }

    /**
     * 隐藏窗口
     */
    fun hide() {
        // The filter reads shown when subscribed, so hiding a window that is not shown does
        // nothing.
        Observable.just(0)

            .filter(object : io.reactivex.functions.Predicate<Int> {
                override fun test(t: Int): Boolean {
                    return shown
                }
            })

            .observeOn(AndroidSchedulers.mainThread())
            .map(io.reactivex.functions.Function<Int, Int> {

                // Takes the ad out of the container on the main thread before the fade, so no ad
                // stays attached to the hidden view.
                if (adView != null) {
                    try {
                        adContainer.removeView(adView)
                        adContainer.removeAllViews()
                        windowLayout.invalidate()
                    } catch (e: Throwable) {

                    }

                }
                0
            })



            .observeOn(Schedulers.computation())
            .map {

            }
            .delay(10L, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .map {
                Log.i("TAG", "window hide")
                try {
                    // Fades to transparent over 300 ms; the view is removed from the WindowManager
                    // only when the fade ends.
                    animator =
                        windowLayout
                            .animate()
                            .alpha(0f)
                            .setDuration(300)
                            .setListener(object : AnimatorListenerAdapter() {
                                override fun onAnimationEnd(animation: Animator) {
                                    Log.i("TAG", "onAnimationEnd end")
                                    windowManager.safeRemoveView(windowLayout)
                                    animator = null
                                }
                            })

                    animator?.start()
                } catch (e: Throwable) {
                    // If starting the fade throws, the view is removed at once without animation.
                    windowManager.safeRemoveView(
                        windowLayout
                    )
                }

                // Reset as soon as the fade starts, not after removal, so isShown reports false
                // during the 300 ms fade.
                shown = false
                currentApp = null
            }
            .let { observable ->
                disposable = observable.subscribeBy(
                    onError = { throw it },
                    onNext = {
                        disposable?.dispose()
                        disposable = null
                    })
            }
    }

    // 显示菜单
    private fun showPopupMenu(v: View) {
        try {
            val ctx = windowLayout.context
            // The popup uses the window layout's context and anchors to the tapped icon.
            var popup = PopupMenu(ctx, v)
            popup.inflate(R.menu.lockwindow_popup_menu)
            popup.setOnMenuItemClickListener(ForgetPasswordMenuListener)

            popup.show()
        } catch (e: Throwable) {
            Log.i("TAG", e.toString())
            e.printStackTrace()
        }
    }

    /**
     * Handles only the forget_password item, starting ForgetPasswordActivity with the application
     * object; every other item returns false.
     */
    private object ForgetPasswordMenuListener : PopupMenu.OnMenuItemClickListener {
        override fun onMenuItemClick(item: MenuItem): Boolean {
            if (item.itemId == R.id.forget_password) {
                ForgetPasswordActivity.launch(OneApplication.sApp)
                return true
            }

            return false
        }
    }

    /**
     * 引导解锁
     */
    private fun showUnlockFirstHint() {
        // 在之前已经开启过了
        if (AppPrefs.fingerprintEnabled) {
            return
        }

        // 解锁成功
        Toast.makeText(OneApplication.sApp, R.string.unlock_first_hint, Toast.LENGTH_LONG)
            .show()

        // 启动提示页面
        val intent = Intent(windowLayout.context, HintDialogActivity::class.java)
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)

        windowLayout.context.startActivity(intent)

        // Setting the flag after launching means the toast and hint page appear only on the first
        // successful unlock while the flag is false.
        AppPrefs.fingerprintEnabled = true
    }

    /**
     * Does nothing when the screen is too short for ads. Otherwise it destroys any previous AdView
     * and builds a new one with a new listener. It then starts the request, and the ad is attached
     * only if it loads while the window is still shown.
     */
    fun loadAd() {
        if (!showAds) {
            return
        }
        adView?.destroy()
        adView = AdView(windowLayout.context)
        adView?.adUnitId = "ca-app-pub-0000000000000000/0000000000"

        adView?.adSize = AdSize.MEDIUM_RECTANGLE

        adView?.setAdListener(BannerAdListener(adView!!, this))

        adView?.loadAd(AdRequest.Builder().build())
    }

    /**
     * Holds the AdView and the owning window so a finished load can be placed in that window's
     * container.
     */
    class BannerAdListener(private val ad: AdView, private val owner: LockWindow) : AdListener() {
        override fun onAdClosed() {
        }

        /**
         * The load is always logged, but the ad replaces the container contents only while the
         * owner is shown, so a load that finishes after hide is not attached.
         */
        override fun onAdLoaded() {
            FirebaseAnalytics.getInstance(OneApplication.sApp).logEvent("admob_ad_loaded", Bundle())
            if (!owner.isShown()) {
                return
            }
            owner.adContainer.removeAllViews()
            owner.adContainer.addView(ad)
        }

        override fun onAdClicked() {
            FirebaseAnalytics.getInstance(OneApplication.sApp).logEvent("admob_ad_clicked", Bundle())
        }

        override fun onAdImpression() {
            FirebaseAnalytics.getInstance(OneApplication.sApp).logEvent("admob_ad_impressed", Bundle())
        }
    }
}
