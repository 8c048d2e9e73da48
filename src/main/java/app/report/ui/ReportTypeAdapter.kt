/*
 * Binds report types to rows that show a title, a background drawable chosen by type code, a short
 * hint and a lock or subscribe control. Row clicks and the subscribe control both go through the
 * adapter's itemClickListener. That listener must be set before rows are created or bound, because
 * both uses dereference it with !!.
 */
package app.report.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ads.rewarded.PurchaseManager
import app.form.NoteAdapter
import app.loader.FootballDataStore
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.model.ReportType

class ReportTypeAdapter(context: Context, list: MutableList<ReportType>)
    : NoteAdapter<ReportType>(context, list) {

    val layoutRes: Int = R.layout.i_reporttype

    /**
     * Drops the background drawable when a row goes back to the pool, so an idle holder does not
     * keep the image; onBindViewHolder sets it again when the row is reused.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (holder is ViewHolder) {
            holder.backgroundView.background = null
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val record = items[position]
        if (holder is ViewHolder) {
            // Only CODE_INITIAL and CODE_COMPREHENSIVE have their own drawables; every other code
            // falls through to d_optimum.
            val icon = if (record.code == ReportType.CODE_INITIAL) {
                R.drawable.d_initial_assessment
            } else if (record.code == ReportType.CODE_COMPREHENSIVE) {
                R.drawable.d_comprehensive
            } else {
                R.drawable.d_optimum
            }
            holder.backgroundView.background = context?.getDrawable(icon)
            holder.titleView.text = record.title
            // The lock flag is the negation of isReportUnlocked, so an unlocked record passes
            // false; the next boolean is true only for CODE_OPTIMUM.
            PurchaseManager.bindSubscribeButton(
                    context,
                    holder.itemView,
                    holder.lockView,
                    !PurchaseManager.isReportUnlocked(record),
                    record.code == ReportType.CODE_OPTIMUM,
                    position,
                    itemClickListener!!)

            // The hint is looked up only when the record has a short_hint. A missing lookup result
            // shows "-", and a record without a short_hint shows none.
            if (record.short_hint != null) {
                val hint = FootballDataStore.findReportTypeHint(record)

                holder.contentView.text = hint?.short_hint ?: "-"
            } else {
                holder.contentView.text = ""
            }
        }
    }


    override fun onCreateViewHolder(group: ViewGroup, i: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(group.context).inflate(layoutRes, group, false)
        return ViewHolder(view)
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleView: TextView = itemView.findViewById(R.id.tv_title)
        val contentView: TextView = itemView.findViewById(R.id.tv_content)

        val backgroundView: ImageView = itemView.findViewById(R.id.iv_background)
        val lockView: ImageView = itemView.findViewById(R.id.iv_lock)

        init {
            // adapterPosition is read when the click happens, not when the holder is created, so
            // the index follows the row after it has been reused for another position.
            itemView.setOnClickListener { view -> itemClickListener!!.onItemClick(view, adapterPosition) }
        }
    }
}
