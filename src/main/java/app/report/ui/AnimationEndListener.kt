package app.report.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.util.Log
import com.qualelia.footballsession.model.FourCorner

class AnimationEndListener(private val holder: ReportLoadingAdapter.ReportViewHolder, corner: FourCorner)
    : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator?) {
        super.onAnimationEnd(animation)
        holder.adapter.completedCount++
        Log.d("ReportLoading", "Adapter ${holder.adapter.completedCount}")
        Log.d("ReportLoading", "Adapter ${holder.adapter.itemCount}")
        // The comment row has no animation, so with four corners plus the comment this fires when
        // the fourth animation ends. The == check makes it fire only once.
        if(holder.adapter.completedCount == holder.adapter.itemCount - 1) {
            holder.adapter.listenerReportComplete.onReportCompleted()
        }
    }
}
