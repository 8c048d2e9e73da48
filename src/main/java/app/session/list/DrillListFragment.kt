/*
 * Lists the drills that match the session's programme, age level and secondary theme plus the
 * phase held in selectedPhase. Tapping a drill goes through PurchaseManager's rewarded flow before
 * the drill detail opens. The fab pops back to the options screen. The MainActivity search view
 * follows the lifecycle: it is shown on resume and hidden on pause or when this fragment is
 * hidden. PhaseListFragment must set selectedPhase before this fragment's view is created, because
 * the drill filter and the title both read it then.
 */
package app.session.list

import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import app.ads.rewarded.PurchaseManager
import app.drill.detail.SessionDrillDetailFragment
import app.drill.detail.DrillSearchFragment
import app.form.BaseListFragment
import app.form.NoteAdapter
import app.form.OptionsFragment
import app.fragment.FragmentHelper
import app.fragment.SearchViewHelper
import app.loader.FootballDataStore
import app.loader.SessionHolder
import app.loader.SessionRecordManager
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.model.Drill
import com.qualelia.footballsession.model.Phase
import com.qualelia.footballsession.view.MainActivity

class DrillListFragment : BaseListFragment<Drill>() {

    /**
     * When the fragment is shown again, the adapter is refreshed so the added labels and colours
     * reflect drills added to or removed from the session while it was hidden. The title follows
     * the selected phase in both branches.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        if (!hidden) {
            (activity as MainActivity?)?.let {
                it.searchHelper.setSearchVisible(true)
                selectedPhase?.let { p -> it.title = p.title }
            }
            adapter?.notifyDataSetChanged()
        } else {
            (activity as MainActivity?)?.let {
                it.searchHelper.setSearchVisible(false)
                selectedPhase?.let { p -> it.title = p.title }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        (activity as MainActivity).searchHelper.setSearchVisible(false)
    }

    override fun onResume() {
        super.onResume()
        // Each resume builds a new DrillSearchFragment flagged fromSession and hands it to the
        // search click listener.
        val searchHelper = (activity as MainActivity).searchHelper
        val search = DrillSearchFragment().apply { this.fromSession = true }
        searchHelper.searchView.apply {
            visibility = View.VISIBLE
            setOnSearchClickListener(SearchViewHelper.SearchClickListener(searchHelper, search))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setBlankText(getString(R.string.no_practices))
        recycler.recycledViewPool.setMaxRecycledViews(0, 0) // disables view recycling
        activity?.let {
            selectedPhase?.let { p -> it.title = p.title }
            SessionHolder.session.apply {
                // The filtered drill list is computed once, here. A null selectedPhase is passed
                // to filterDrills as it is.
                DrillAdapter(it, this,
                        FootballDataStore
                                .filterDrills(programme, ageLevel, secondaryTheme, DrillListFragment.selectedPhase)).let { drillAdapter ->
                    //touched drill needs Session reference for colored highlight background
                    drillAdapter.itemClickListener = AdGatedDrillClickListener(adapter = drillAdapter, owner = this@DrillListFragment)
                    setupRecycler(it, drillAdapter, false)
                }
                // The check fab leaves the drill list through ContinueClickListener.
                fab.visibility = View.VISIBLE
                fab.setImageResource(R.drawable.ic_check)
                fab.setOnClickListener(ContinueClickListener(it))
            }
        }
        updateBlankState()
    }

    /**
     * Each tap starts PurchaseManager.purchase on the host MainActivity, but only while the
     * fragment is attached to an activity. The tapped position goes into the completion callback.
     */
    class AdGatedDrillClickListener(private val adapter: DrillAdapter,
                              private val owner: DrillListFragment)
        : NoteAdapter.ItemClickListener {

        // NoteAdapter.ItemClickListener
        override fun onItemClick(view: View, position: Int) {
            (owner.activity as MainActivity?)?.let {
                PurchaseManager
                        .purchase(owner.requireActivity() as MainActivity,
                                "YOUR_REWARDED_AD_UNIT_ID",
                                false,
                                true,
                                false,
                                AdCompletedLambda(position))
            }
        }

        /**
         * The callback receives whether the ad completed and passes that flag to owner.runOrDefer,
         * together with a block that opens the tapped drill. The position is captured at tap time,
         * so the block indexes adapter.items as they stand when it runs.
         */
        inner class AdCompletedLambda(private val position: Int) : ((Boolean) -> Unit) {
            override fun invoke(adCompleted: Boolean) {
                owner.runOrDefer(adCompleted) {
                    val host = owner.requireActivity()
                    val detail = SessionDrillDetailFragment()
                    // The drill is recorded as selected before the detail fragment replaces this
                    // list via hideFragment.
                    SessionRecordManager.selectDrill(adapter.items[position])
                    FragmentHelper.hideFragment(host, detail, owner)
                }
            }
        }
    }

    /**
     * Pops every back-stack entry down to and including the one named after OptionsFragment's
     * class.
     */
    class ContinueClickListener(private val activity: FragmentActivity) : View.OnClickListener {

        // returns to the options screen, removing it from the back stack as well
        override fun onClick(v: View) {
            activity.supportFragmentManager.popBackStack(OptionsFragment::class.java.name,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStartHook() {

    }

    /**
     * Static state shared with PhaseListFragment. It outlives each fragment instance, so every new
     * DrillListFragment reads whichever phase was tapped last.
     */
    companion object {
        var selectedPhase: Phase? = null
    }

}
