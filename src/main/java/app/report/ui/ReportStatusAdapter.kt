/*
 * Binds report status rows, each showing progress for one section or whether the report comment
 * has text. Rows come from the items list held by NoteAdapter. reportSource supplies each
 * section's question lists and the comment text at bind time. Tapping a row passes its adapter
 * position to itemClickListener.
 */
package app.report.ui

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
import com.qualelia.footballsession.model.Question
import com.qualelia.footballsession.model.ReportSource

class ReportStatusAdapter(context: Context, list: MutableList<Item>, val reportSource: ReportSource) :
        NoteAdapter<ReportStatusAdapter.Item>(context, list) {

    /**
     * The second parameter is the view type and is ignored, so every row inflates the same layout.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, pos: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.i_report_status, viewGroup, false)
        return StatusHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, pos: Int) {
        val item = items[pos]

        if (holder is StatusHolder) {
            if (item.fourCorner != null) {
                // sectionAnswer is the size of the list returned for SCORE_0, and sectionTotal is
                // the size for SCORE_INVALID; their ratio fills the bar.
                val sectionAnswer = reportSource.getQuestions(item.fourCorner!!, Question.SCORE_0).size
                val sectionTotal = reportSource.getQuestions(item.fourCorner!!, Question.SCORE_INVALID).size

                holder.titleView.text = item.fourCorner!!.title
                holder.progressBar.max = 100

                // This is an integer percentage, so 3 of 8 gives 300 / 8 = 37. A total of zero
                // shows 0 instead of dividing by zero.
                holder.progressBar.progress = if (sectionTotal == 0) 0 else sectionAnswer * 100 / sectionTotal
                // Color.parseColor throws IllegalArgumentException when the section's color string
                // cannot be parsed.
                holder.progressBar.progressTintList = ColorStateList.valueOf(Color.parseColor(item.fourCorner!!.color))
                holder.completedView.text =
                        context?.getString(R.string.of_answered)?.run { String.format(this, sectionAnswer, sectionTotal) }
            }

            // This check is separate from the one above, so an item with both fields set ends with
            // the comment's title, progress, tint and text.
            if (item.comment != null) {
                holder.titleView.text = context?.getString(R.string.comment)
                holder.progressBar.progress =
                        if (reportSource.comment.text.isNullOrEmpty()) 0 else 100
                holder.progressBar.progressTintList = ColorStateList.valueOf(context?.resources?.getColor(R.color.purple, null)
                        ?: throw NullPointerException() )

                holder.completedView.text = if (reportSource.comment.text.isNullOrEmpty()) {
                    context!!.getString(R.string.pending)
                } else {
                    context!!.getString(R.string.completed)
                }
            }
        }
    }

    inner class StatusHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleView: TextView = itemView.findViewById(R.id.tv_fourcorner)
        val progressBar: ProgressBar = itemView.findViewById(R.id.pb_completion)
        val completedView: TextView = itemView.findViewById(R.id.tv_completed)

        init {
            // adapterPosition is read at click time, so it reflects the row's current position.
            itemView.setOnClickListener { itemClickListener?.onItemClick(it, adapterPosition) ?: throw NullPointerException() }
        }
    }

    /**
     * Either field may be null; onBindViewHolder fills the row from whichever ones are set.
     */
    data class Item(var fourCorner: FourCorner? = null, var comment: Note? = null)
}
