/*
 * Shows a short guide animation and then closes itself. Each onResume resets toggleAnimView's
 * listeners, plays it at reduced speed, and finishes the activity with no exit transition once
 * progress reaches half. Other screens open it through the companion start helper.
 */
package applock.privacy.security.onelab.oneapplock.ui

import android.animation.Animator
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import applock.privacy.security.onelab.oneapplock.R
import applock.privacy.security.onelab.oneapplock.extensions.start
import kotlinx.android.synthetic.main.activity_usage_permission_guide.*

class UsagePermissionGuideActivity: AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_usage_permission_guide)
    }

    override fun onResume() {
        super.onResume()
        // At 0.2 the animation runs at a fifth of its normal rate, so the halfway point comes five
        // times later than at speed 1.
        toggleAnimView.speed = 0.2f
        // Clearing both listener kinds first keeps repeated onResume calls from stacking duplicate
        // listeners that would each call finish.
        toggleAnimView.removeAllUpdateListeners()
        toggleAnimView.removeAllAnimatorListeners()
        // Runs on every frame, so the second half of the animation is never shown; the zero
        // transitions remove the exit animation.
        toggleAnimView.addAnimatorUpdateListener { animation ->
            if (toggleAnimView.progress >= 0.5f) {
                toggleAnimView.cancelAnimation()
                finish()
                overridePendingTransition(0,0)
            }
        }

        toggleAnimView.addAnimatorListener(object : Animator.AnimatorListener {
            // Also closes the guide if the animation runs to its end.
            override fun onAnimationEnd(animation: Animator?) { finish() }
            override fun onAnimationCancel(animation: Animator?) { }
            override fun onAnimationRepeat(animation: Animator?) { }
            override fun onAnimationStart(animation: Animator?) { }
        })

        toggleAnimView.playAnimation()
    }

    companion object {
        fun start(context: Context) {
            Intent().start(context, UsagePermissionGuideActivity::class)
        }

    }

}
