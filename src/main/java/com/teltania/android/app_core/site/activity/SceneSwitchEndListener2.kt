/*
 * At the end of its animation, sets outgoingView to GONE and makes both incoming views visible.
 */
package com.teltania.android.app_core.site.activity

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

class SceneSwitchEndListener2(private val activity: SceneActivity) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        activity.viewBinding.outgoingView.visibility = View.GONE
        activity.viewBinding.incomingPrimaryView.visibility = View.VISIBLE
        activity.viewBinding.incomingSecondaryView.visibility = View.VISIBLE
        // Both incoming alphas return to 1 regardless of where the animation stopped, leaving them
        // fully opaque.
        activity.viewBinding.incomingPrimaryView.alpha = 1f
        activity.viewBinding.incomingSecondaryView.alpha = 1f
    }
}
