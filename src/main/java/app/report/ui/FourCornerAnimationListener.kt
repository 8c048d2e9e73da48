/*
 * Fills one corner row as its animator runs. Each frame shows the animated 0–100 value, capped at
 * the corner's rounded score, so the label and the bar stop at the score while the animator keeps
 * running.
 */
package app.report.ui

import android.animation.ValueAnimator
import com.qualelia.footballsession.model.FourCorner

class FourCornerAnimationListener(private val holder: ReportLoadingAdapter.ReportViewHolder,
                                  private val corner: FourCorner)
    : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator?) {
        // Math.rint rounds half to even, so a score of 72.5 becomes 72 and 73.5 becomes 74.
        val score = Math.rint(holder.adapter.reportSource.getFourCornerScore(corner).toDouble()).toFloat().toInt()
        val animatedValue = animation?.animatedValue as Int
        holder.scoreView?.text = "${minOf(score, animatedValue)}%"
        holder.progressBar?.progress = minOf(score, animatedValue)
    }
}
