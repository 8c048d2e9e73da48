/*
 * Lists the session phases from the companion's phases list. Each row shows the phase title in
 * upper case, its hint, and how many drills match the session's filters for that phase. Tapping a
 * row stores the phase in DrillListFragment.selectedPhase and moves to a new DrillListFragment,
 * hiding this one. The check fab pops back to the options screen. The title is reset whenever the
 * fragment resumes or is shown again.
 */
package app.session.list

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import app.form.BaseListFragment
import app.form.NoteAdapter
import app.form.OptionsFragment
import app.fragment.FragmentHelper
import app.loader.FootballDataStore
import app.loader.SessionHolder
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.model.Phase
import com.qualelia.footballsession.view.MainActivity

class PhaseListFragment : BaseListFragment<Phase>() {

    override fun onHiddenChanged(hidden: Boolean) {
        if (!hidden) activity?.title = getString(R.string.select_session_phase)
    }

    override fun onResume() {
        super.onResume()
        updateBlankState()
        activity?.title = getString(R.string.select_session_phase)
    }

    /**
     * Rows alternate between two background colours and show a drill count that is recomputed from
     * FootballDataStore on every bind.
     */
    class PhaseAdapter(context: Context, items: MutableList<Phase>)
        : NoteAdapter<Phase>(context, items) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int)
                : RecyclerView.ViewHolder = PhaseViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.i_phase, parent, false))

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]

            // Even positions such as 0 and 2 get the heavy colour, and odd positions get the light
            // one.
            val colorId = if (position % 2 == 0) R.color.colorHeavyDarkBrownGray else R.color.colorLightDarkBrownGray
            context?.resources?.let {
                holder.itemView.setBackgroundColor(it.getColor(colorId, null))
            }

            (holder as? PhaseViewHolder)?.let {
                // toUpperCase uses the default locale, and a null title leaves the text null.
                it.titleView.text = item.title?.toUpperCase()
                it.hintView.text = item.short_hint
                val s = SessionHolder.session
                // filterDrills runs on each bind, so with 12 matching drills the row shows "12".
                it.availableView.text = FootballDataStore
                        .filterDrills(s.programme, s.ageLevel, s.secondaryTheme, item).size.toString()
            }
        }

        /**
         * The holder is an inner class so its click handler can reach the adapter's
         * itemClickListener, which must be assigned before any row is tapped.
         */
        inner class PhaseViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val titleView: TextView = view.findViewById(R.id.tv_title)
            val hintView: TextView = view.findViewById(R.id.tv_hint)
            val availableView: TextView = view.findViewById(R.id.tv_available)

            init {
                // adapterPosition is read at click time rather than at construction.
                itemView.setOnClickListener { itemClickListener!!.onItemClick(it, adapterPosition) }
            }
        }

    }

    class PhaseClickListener(private val adapter: PhaseAdapter,
                             private val fragment: PhaseListFragment)
        : NoteAdapter.ItemClickListener {

        override fun onItemClick(view: View, position: Int) {
            val drillList = DrillListFragment()
            // The phase is stored before the transaction, so the new fragment's onViewCreated
            // filters its drills and sets its title by this phase.
            DrillListFragment.selectedPhase = adapter.items[position]
            FragmentHelper.hideFragment(fragment.activity as MainActivity, drillList, fragment)
        }
    }

    class ConfirmClickListener(private val activity: FragmentActivity) : View.OnClickListener {

        // returns to the options screen, removing it from the back stack as well
        override fun onClick(v: View) {
            // Pops every entry down to and including the one named after OptionsFragment's class.
            activity.supportFragmentManager.popBackStack(OptionsFragment::class.java.name,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        recycler.recycledViewPool.setMaxRecycledViews(0, 0) // disables view recycling
        // "-" stands in for both texts when there is no context.
        setBlankText(context?.getString(R.string.no_options) ?: "-",
                context?.getString(R.string.no_options_text) ?: "-")
        activity?.let {
            // The shared companion list is handed straight to the adapter.
            val phaseAdapter = PhaseAdapter(it, phases)
            phaseAdapter.itemClickListener = PhaseClickListener(phaseAdapter, this)
            setupRecycler(it, phaseAdapter)
            fab.setImageResource(R.drawable.ic_check)
            fab.setOnClickListener(ConfirmClickListener(it))
        }
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStartHook() {

    }

    companion object {
        /**
         * A shared static list that outlives each fragment instance.
         */
        var phases = mutableListOf<Phase>()
    }
}
