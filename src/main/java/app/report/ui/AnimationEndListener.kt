/*
 * Counts each corner row's finished fill animation on the adapter that all rows share, and calls
 * the adapter's completion listener once the number of ended animations equals the number started.
 */
package app.report.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.util.Log
import com.qualelia.footballsession.model.FourCorner

class AnimationEndListener(private val holder: ReportLoadingAdapter.ReportViewHolder, corner: FourCorner)
    : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator?) {
        super.onAnimationEnd(animation)
        // All row listeners reach the same adapter through their holder, so they share one tally
        // rather than each keeping its own.
        holder.adapter.completedCount++
        Log.d("ReportLoading", "Adapter ${holder.adapter.completedCount}")
        Log.d("ReportLoading", "Adapter ${holder.adapter.itemCount}")
        // Fires when every started animation has ended: rows off a small screen never animate.
        if(holder.adapter.completedCount == holder.adapter.startedCount) {
            holder.adapter.listenerReportComplete.onReportCompleted()
        }
    }
}
