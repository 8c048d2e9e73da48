/*
 * Shows a searchable list of drills over another screen. While visible, it takes over
 * MainActivity's search helper, and it filters the adapter on each keystroke. Drills come from
 * FootballDataStore in onViewCreated, and fromSession picks both that source and which detail
 * fragment a tap opens. A tap goes through PurchaseManager.purchase. Once that calls back, the
 * drill is selected in SessionRecordManager and the detail screen is added over this one with
 * hideFragment, so back returns here and onHiddenChanged brings the search box back.
 */
package app.drill.detail

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.SearchView
import app.ads.rewarded.PurchaseManager
import app.fragment.FragmentHelper
import app.form.BaseListFragment
import app.form.NoteAdapter
import app.loader.FootballDataStore
import app.loader.SessionHolder
import app.loader.SessionRecordManager
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.model.Drill
import com.qualelia.footballsession.view.MainActivity

class DrillSearchFragment : BaseListFragment<Drill>(), SearchView.OnQueryTextListener {

    /**
     * Set this before onViewCreated. It picks the drill source and which detail fragment a tap
     * opens.
     */
    var fromSession : Boolean = false

    /**
     * Null until onViewCreated, and still null when the data store returns nothing.
     */
    private var drills: List<Drill>? = null

    override fun onStart() {
        // Resets the activity's search helper on every start, before onResume registers this
        // fragment as its query listener.
        super.onStart()
        (activity as MainActivity).searchHelper.reset()
    }

    /**
     * Showing this fragment swaps the title for the search box, and hiding it swaps them back.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        if (!hidden) {
            (activity as MainActivity).searchHelper.searchView.visibility = View.VISIBLE
            (activity as MainActivity).searchHelper.titleView.visibility = View.GONE
        } else {
            (activity as MainActivity).searchHelper.searchView.visibility = View.GONE
            (activity as MainActivity).searchHelper.titleView.visibility = View.VISIBLE
        }
    }

    override fun onStartHook() {
    }

    override fun onQueryTextSubmit(s: String): Boolean = false

    /**
     * Filters on every keystroke and returns true because the change is handled here. Submit
     * returns false, so default handling applies.
     */
    override fun onQueryTextChange(s: String?): Boolean {
        // With no adapter attached, because no drills loaded, typing filters nothing.
        adapter?.ItemFilter()?.filter(s)
        return true
    }

    override fun onResume() {
        // Registered again on every resume, so query changes reach this fragment again when it
        // comes back to the front.
        super.onResume()
        (activity as MainActivity).searchHelper.setOnQueryTextListener(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This list offers no add button.
        fab.visibility = View.GONE

        blankHeader.text = getString(R.string.no_practices)

        // Session mode filters by the session's programme, age level and secondary theme, plus the
        // phase selected in PhaseListFragment. Otherwise the saved filter is used.
        if(fromSession) {
            val s = SessionHolder.session
            // DrillListFragment.selectedPhase is read at this moment, so the phase must already be
            // chosen when this view is created.
            drills = app.loader.FootballDataStore.filterDrills(s.programme, s.ageLevel, s.secondaryTheme, app.session.list.DrillListFragment.selectedPhase)

        } else {
           drills = app.loader.FootballDataStore.findDrills(SessionRecordManager.filter)
        }
        // With a null result the header is not hidden and no adapter is attached.
        if (drills != null) {
            blankHeader.visibility = View.GONE
            // The !! is needed because drills is a var, so the compiler can't smart-cast it after
            // the null check above.
            val adapter = DrillAdapter(requireActivity(), drills!!)
            adapter.itemClickListener = object : NoteAdapter.ItemClickListener {
                override fun onItemClick(v: View, position: Int) {
                    // A new detail fragment is made on each tap, before the purchase flow starts.
                    val detail = if (fromSession) SessionDrillDetailFragment() else DrillDetailFragment()
                    // The cast fails with an exception if the host is not a MainActivity, and it
                    // is null when the fragment is detached.
                    if ((activity as MainActivity?) != null) {
                        // Every tap goes through PurchaseManager.purchase. The drill is selected
                        // and opened only inside its callback.
                        PurchaseManager.purchase(requireActivity() as MainActivity, "ca-app-pub-0000000000000000/0000000000", false, true, false
                        ) { success -> runOrDefer(success) {
                            // Read inside the callback, so this throws if the fragment was
                            // detached before the purchase flow called back.
                            val hostActivity = requireActivity()
                            // The item is looked up only when the callback runs, using the
                            // position that was tapped.
                            val drill = adapter.items[position]
                            SessionRecordManager.selectDrill(drill)
                            // Hiding this fragment calls its onHiddenChanged(true), which puts the
                            // title back in place of the search box.
                            FragmentHelper.hideFragment(hostActivity, detail, this@DrillSearchFragment)
                        }}
                    }
                }
            }
            setupRecycler(activity, adapter)
        }
    }

}
