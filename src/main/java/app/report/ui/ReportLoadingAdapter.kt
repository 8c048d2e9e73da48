/*
 * Builds one row for each corner and a final comment row for the report loading screen. Each time
 * a corner row is bound, it starts a 3-second animator from 0 to 100. FourCornerAnimationListener
 * fills the row on each frame, and AnimationEndListener counts the animator's end. startedCount
 * and completedCount are tallies shared by all rows. When they become equal,
 * listenerReportComplete, which is the fragment, is told that the animations are done. Rows that
 * are never bound add to neither count.
 */
package app.report.ui

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.form.NoteAdapter
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.model.FourCorner
import com.qualelia.footballsession.model.Note
import com.qualelia.footballsession.model.ReportSource

class ReportLoadingAdapter(context: Context,
                           itemList: MutableList<ReportLoadingAdapter.Item>,
                           val reportSource: ReportSource,
                           val listenerReportComplete: ReportLoadingAdapter.ReportCompleteListener
) : NoteAdapter<ReportLoadingAdapter.Item>(context, itemList) {

    interface ReportCompleteListener {
        fun onReportCompleted()
    }

    /**
     * This is an inner class, so the listeners can reach the adapter's counters and report through
     * the holder alone.
     */
    inner class ReportViewHolder(itemView: View)
        : RecyclerView.ViewHolder(itemView) {

        var titleView: TextView? = itemView.findViewById(R.id.tv_title)
        var scoreView: TextView? = itemView.findViewById(R.id.tv_score)
        var commentView: TextView? = itemView.findViewById(R.id.tv_comment)
        var progressBar: ProgressBar? = itemView.findViewById(R.id.pb_progress)
        var animator: ValueAnimator? = null

        val adapter: ReportLoadingAdapter
            get() = this@ReportLoadingAdapter
    }

    /**
     * Counts corner animations that have ended. AnimationEndListener compares it with startedCount,
     * and it is never reset here.
     */
    var completedCount = 0

    /** Corner animations started; a row never bound (off-screen) starts none. */
    var startedCount = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.i_report_loading, parent, false)
        return ReportViewHolder(v)
    }

    /**
     * A row whose item has a fourCorner becomes a score row; a row whose item has a comment
     * becomes a text row. An item with neither field set leaves the holder's views as they were.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        if(holder is ReportViewHolder) {
            item.fourCorner?.run {
                holder.titleView?.text = title
                holder.progressBar?.let {
                    // Color.parseColor throws IllegalArgumentException for a string it cannot
                    // parse, such as one missing its leading "#".
                    val cornerColor = ColorStateList.valueOf(Color.parseColor(color))
                    it.progressTintList = cornerColor
                }
                val finalScore = reportSource.getFourCornerScore(this)
                // The raw score is only shown until the first animation frame replaces it with a
                // percentage.
                holder.scoreView?.text = finalScore.toString()
                // Each bind creates a new animator for the holder. A holder rebound when it
                // scrolls back in counts one more start and one more end.
                holder.animator = ValueAnimator.ofInt(0, 100)
                holder.animator?.let {
                    it.duration = 3000
                    it.addUpdateListener(FourCornerAnimationListener(holder, this))
                    it.addListener(AnimationEndListener(holder, this))
                    // The start is counted before start(), so this animator is already in the
                    // tally by the time its end listener compares the two counts.
                    startedCount++
                    it.start()
                }
                holder.scoreView?.visibility = View.VISIBLE
                holder.progressBar?.visibility = View.VISIBLE
                holder.commentView?.visibility = View.GONE
            }
            // The Note in the item only marks which row this is; the text shown comes from
            // reportSource.comment.
            item.comment?.let {
                holder.titleView?.text = context?.resources?.getString(R.string.comment)
                holder.commentView?.text = reportSource.comment.text
                holder.scoreView?.visibility = View.GONE
                holder.progressBar?.visibility = View.GONE
                holder.commentView?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * The fragment sets exactly one of these two fields on each item it builds.
     */
    data class Item(val fourCorner: FourCorner? = null, val comment: Note? = null)
}
