/*
 * One-shot layout listener that measures the view's wrapped height at its current width. It stores
 * that height in owner.measuredHeights under key, then collapses the view to height 0.
 */
package app.fragment

import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver

class MeasureHeightListener(private val owner: ExpandState,
                            private val key: Int,
                            private val view: View) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        view.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        // Removed before requestLayout so the next layout pass does not run it again.
        view.viewTreeObserver.removeOnGlobalLayoutListener(this)
        view.measure(View.MeasureSpec.makeMeasureSpec(view.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        owner.measuredHeights.put(key, view.measuredHeight)
        view.layoutParams.height = 0
        view.requestLayout()
    }
}
