/*
 * Writes each Int value from a ValueAnimator into the view's layout height, then records it in
 * owner.fixedHeights under key. The stored height therefore matches the last frame applied.
 */
package app.fragment

import android.animation.ValueAnimator
import android.view.View

class HeightAnimatorListener(private val owner: ExpandState,
                             private val view: View,
                             private val key: Int) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        val value = animation.animatedValue as Int
        val layoutParams = view.layoutParams
        layoutParams.height = value
        view.layoutParams = layoutParams
        owner.fixedHeights.put(key, value)
    }
}
