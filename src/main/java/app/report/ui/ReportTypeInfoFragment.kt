/*
 * Shows a read-only list that pairs each report type's title with its full description from the
 * FootballDataStore hints, in ReportType's natural order. The floating action button is hidden,
 * and the rows have dividers but no swipe.
 */
package app.report.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.form.BaseListFragment
import app.form.NoteAdapter
import app.loader.FootballDataStore
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.model.ReportType
import com.qualelia.footballsession.view.MainActivity

class ReportTypeInfoFragment : BaseListFragment<ReportType>() {
    override fun onStartHook() {
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without an attached activity the method returns before any list setup; the cast below
        // throws if the host is not a MainActivity.
        val host = activity ?: return

        host as MainActivity
        host.setTitle(getString(R.string.report_type_info))

        fab.visibility = View.GONE

        // sort() needs ReportType to be Comparable; the map's values are copied into a new list,
        // so sorting leaves the store's map in its own order.
        val items = FootballDataStore.reportTypes.values.toMutableList()
        items.sort()

        setupRecycler(host, DescriptionAdapter(requireContext(), items), withSwipe = false, withDivider = true)

        // A maximum of zero for view type 0 keeps no spare rows of that type in the pool, so each
        // such row is inflated anew instead of reused.
        recycler.recycledViewPool.setMaxRecycledViews(0, 0)
    }

    inner class DescriptionAdapter(context: Context, list: MutableList<ReportType>) : NoteAdapter<ReportType>(context, list) {
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is DescriptionViewHolder) {
                holder.titleView.text = items[position].title

                val hint = FootballDataStore.findReportTypeHint(items[position])
                // A type with no hint, or with a hint whose description is null, shows "-".
                val description = hint?.description ?: "-"

                holder.descriptionView.text = description
            }
        }

        override fun onCreateViewHolder(group: ViewGroup, i: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(group.context).inflate(R.layout.ti_header_content, group, false)
            return DescriptionViewHolder(view)
        }

        inner class DescriptionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val titleView: TextView = itemView.findViewById(R.id.tv_header)
            val descriptionView: TextView = itemView.findViewById(R.id.tv_content)
        }
    }
}
