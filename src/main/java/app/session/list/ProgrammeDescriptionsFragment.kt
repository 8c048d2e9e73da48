/*
 * Lists every goalkeeping programme from FootballDataStore, one row each, with the title as a
 * header over its long hint. onViewCreated sets the activity title, hides the floating button, and
 * passes a DescriptionAdapter to BaseListFragment's setupRecycler. The adapter has one row layout,
 * and its view holder keeps the two text views so that binding a row only sets text.
 */
package app.session.list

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
import com.qualelia.footballsession.model.Programme
import com.qualelia.footballsession.view.MainActivity

class ProgrammeDescriptionsFragment : BaseListFragment<Programme>() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no host activity the fragment is detached, so the whole setup is skipped.
        val activity = activity ?: return
        (activity as MainActivity).title = getString(R.string.programme_info)

        fab.visibility = View.GONE

        // The store's programme list becomes the adapter's items, indexed by adapter position when
        // rows are bound.
        val list = FootballDataStore.getGoalkeepingProgrammes()
        setupRecycler(activity, DescriptionAdapter(requireContext(), list), false, true)
        // Pool size 0 for view type 0, the only type this adapter creates, so rows scrolled off
        // are discarded rather than reused for other programmes.
        recycler.recycledViewPool.setMaxRecycledViews(0, 0)
    }

    inner class DescriptionAdapter(context: Context, items: MutableList<Programme>) : NoteAdapter<Programme>(context, items) {

        /**
         * Every row uses the header-plus-content layout whatever viewType is.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.ti_header_content, parent, false)
            // HeaderViewHolder is the only holder this adapter ever creates.
            return HeaderViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Only a HeaderViewHolder can arrive here. The when leaves any other holder unbound
            // rather than failing.
            when (holder) {
                is HeaderViewHolder -> {
                    // Title goes in the header and long_hint in the content text.
                    holder.titleView.text = items[position].title
                    holder.contentView.text = items[position].long_hint
                }
            }
        }

        inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            /**
             * Both views are looked up once per holder, so rebinding a recycled row needs no
             * findViewById.
             */
            val titleView: TextView = view.findViewById(R.id.tv_header)
            val contentView: TextView = view.findViewById(R.id.tv_content)


        }

    }
}
