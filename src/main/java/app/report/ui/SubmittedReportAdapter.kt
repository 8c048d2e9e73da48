/*
 * Binds submitted report records into rows of the i_report_pending layout: player name, a
 * type/age/position line, a fixed-format submission date and a photo. The records live in
 * NoteAdapter's items, and row clicks go to its itemClickListener with the clicked position. The
 * layout's progress bar and completion text are hidden on every bind. Picasso's into replaces any
 * earlier request for the same view, so a recycled row does not show a previous photo.
 */
package app.report.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.form.NoteAdapter
import app.loader.FootballApi
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.model.ReportRecords
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView
import java.text.DateFormat
import java.util.Locale

/**
 * The list defaults to empty, so the adapter can be attached before any records arrive.
 */
class SubmittedReportAdapter(context: Context, list: MutableList<ReportRecords.ReportRecord> = mutableListOf())
    : NoteAdapter<ReportRecords.ReportRecord>(context, list) {
    /**
     * The second parameter is the view type despite its name. It is unused because every row uses
     * the same layout and holder.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, pos: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.i_report_pending, viewGroup, false)
        return SubmittedReportHolder(view)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, pos: Int) {
        val item = items[pos]

        // Holders always come from onCreateViewHolder, so this check always passes.
        if (viewHolder is SubmittedReportHolder) {
            viewHolder.playerNameView.text = item.player_name
            // The detail line joins report type, age group and position with slashes.
            viewHolder.detailView.text = "${item.report_type} /  ${item.age_group} / ${item.position}"
                    .run { String.format(this) }
            // The date always uses a long date, a short time and the UK locale, whatever the
            // device locale is.
            viewHolder.dateView.text =
                    "Submitted Date: ${DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT, Locale.UK).format(item.created_date)}"
                            .run { String.format(this) }
            // These views are hidden on every bind, so submitted rows never show completion state.
            viewHolder.progressBar.visibility = View.GONE
            viewHolder.statusView.visibility = View.GONE

            // The placeholder shows until Picasso finishes loading the photo URL built from
            // player_photo.
            Picasso.get()
                    .load(FootballApi.buildUrl(item.player_photo))
                    .placeholder(R.drawable.ic_player_photo)
                    .into(viewHolder.photoView)
        }
    }

    /**
     * The holder is inner so its click handler can reach the adapter's itemClickListener, which is
     * read when a row is clicked, not when the holder is made.
     */
    inner class SubmittedReportHolder(view: View) : RecyclerView.ViewHolder(view) {
        val playerNameView: TextView = itemView.findViewById(R.id.tv_report_player_name)
        val detailView: TextView = itemView.findViewById(R.id.tv_detail)
        val dateView: TextView = itemView.findViewById(R.id.tv_report_date)
        val statusView: TextView = itemView.findViewById(R.id.tv_completed)
        val progressBar: ProgressBar = itemView.findViewById(R.id.pb_completion)
        val photoView: CircleImageView = itemView.findViewById(R.id.civ_player_photo)

        /**
         * adapterPosition is read at click time, so it follows moves made after binding. It is -1
         * (NO_POSITION) while the row is being removed.
         */
        init {
            // Clicking a row before itemClickListener is set throws NullPointerException.
            itemView.setOnClickListener { itemClickListener!!.onItemClick(it, adapterPosition) }
        }
    }
}
