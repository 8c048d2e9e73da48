/*
 * Binds each ReportSource to a row showing the player name, the type, age group and position, the
 * creation date, and a completion bar. Rows are made by onCreateViewHolder and filled by
 * onBindViewHolder. A removal deletes the report through ReportManager and from the adapter's own
 * list. The inner view holder sends clicks to the inherited itemClickListener and consumes long
 * presses.
 */
package app.report.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.form.NoteAdapter
import app.loader.ReportManager
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.model.Question
import com.qualelia.footballsession.model.ReportSource
import de.hdodenhof.circleimageview.CircleImageView
import java.text.DateFormat
import java.util.Locale

class ReportAdapter(context: Context, list: MutableList<ReportSource>) : NoteAdapter<ReportSource>( context, list) {

    private val layoutRes = R.layout.i_report_pending

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(layoutRes, parent, false)
        return ReportViewHolder(view)
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
        val item = items[i]

        if (holder is ReportViewHolder) {
            holder.playerName.text = item.player?.name
            // A null reportType, ageGroup or position is written into the template as the text
            // "null" rather than being left out.
            holder.detail.text = String.format("${item.reportType?.title} /  " +
                    "${item.ageGroup?.title} / " +
                    "${item.position?.title}"
            )

            // Uses a long date and short time in UK style whatever the device locale is.
            holder.reportDate.text = String.format("Created Date: " +
                    DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT, Locale.UK).format(item.createdDate))

            holder.completionBar.visibility = View.VISIBLE
            holder.playerPhoto.visibility = View.GONE

            // The ratio is the number of questions returned by getQuestions(Question.SCORE_0) over
            // all questions, so 6 of 10 gives 0.6. With no questions, 0/0 gives NaN, which fails
            // the check below, and NaN.toInt() leads to a bar of 0.
            val completionRatio = item.getQuestions(Question.SCORE_0).size.toFloat() / item.questions.size.toFloat()

            // Only an exact ratio of 1 counts as complete. That shows 100 with the completed label
            // when a comment exists, and 98 with the label hidden when there is none.
            if (completionRatio == 1f) {
                // A null comment text and an empty one both count as having no comment.
                val hasComment = (item.comment.text != null && item.comment.text != "")
                holder.completionBar.progress = if (hasComment) 100 else 98
                holder.completedLabel.visibility = if (hasComment) View.VISIBLE else View.INVISIBLE
            } else {
                // Adds 5 points, so 0.6 shows 65 and none answered shows 5. An unfinished report
                // stays below the 98 of a full one.
                holder.completionBar.progress = minOf(((completionRatio + 0.05) * 100).toInt(), 97)
                holder.completedLabel.visibility = View.INVISIBLE
            }
        }
    }

    override fun removeItem(position: Int) {
        // The report is deleted from ReportManager first, then from this adapter's list, and
        // notifyDataSetChanged rebinds every row.
        ReportManager.deleteReport(items[position])
        items.removeAt(position)
        notifyDataSetChanged()
    }

    /**
     * It is inner so that the click handler can read the outer adapter's itemClickListener.
     */
    inner class ReportViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        internal var container: LinearLayout

        internal var playerName: TextView
        internal var detail: TextView
        internal var reportDate: TextView
        internal var completedLabel: TextView
        internal var completionBar: ProgressBar
        internal var playerPhoto: CircleImageView


        init {
            container = itemView.findViewById(R.id.ll_container)

            playerName = itemView.findViewById(R.id.tv_report_player_name)
            detail = itemView.findViewById(R.id.tv_detail)
            reportDate = itemView.findViewById(R.id.tv_report_date)
            completedLabel = itemView.findViewById(R.id.tv_completed)
            completionBar = itemView.findViewById(R.id.pb_completion)
            playerPhoto = itemView.findViewById(R.id.civ_player_photo)

            // adapterPosition is read when the click happens, so the position matches the list
            // after any earlier removals.
            itemView.setOnClickListener { view -> itemClickListener?.onItemClick(view, adapterPosition) }
            // Returning true marks the long press as handled, so nothing else acts on it.
            itemView.setOnLongClickListener{
                true
            }
        }
    }
}
