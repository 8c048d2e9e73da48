/*
 * Lists the drills that match SessionRecordManager.filter. onViewCreated looks them up once, wires
 * the adapter, row taps and the filter button, and shows the blank text when nothing matches.
 * onResume puts the count in the title and turns search on, and onPause turns it off again. The
 * activity is assumed to be MainActivity, and drills must be set in onViewCreated before onResume
 * reads it.
 */
package app.drill.detail

import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import app.ads.rewarded.PurchaseManager
import app.form.BaseListFragment
import app.form.NoteAdapter
import app.loader.FootballDataStore
import app.loader.SessionRecordManager
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.model.Drill
import com.qualelia.footballsession.view.MainActivity

class PracticeListFragment : BaseListFragment<Drill>() {

    lateinit var drills: List<Drill>

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The result is fixed for this view; a filter changed later only shows after the view is
        // created again.
        drills = FootballDataStore.findDrills(SessionRecordManager.filter)

        setBlankText(getString(R.string.no_practices))

        // No holders of view type 0 are pooled, so each row gets a fresh holder.
        recycler.recycledViewPool.setMaxRecycledViews(0, 0)
        activity?.let { activity ->
            val adapter = DrillAdapter(activity, drills)
            adapter.itemClickListener = DrillClickListener(activity, adapter, this)
            setupRecycler(activity, adapter, false)
            fab.setImageResource(R.drawable.ic_filter)
            fab.setOnClickListener(FilterClickListener(activity, this))
        }
        updateBlankState()

    }

    override fun onResume() {
        super.onResume()
        (activity as MainActivity).apply {
            // For example, 12 matching drills give the title 12 Practices Found.
            title = "${drills.size} Practices Found"

            searchHelper.setSearchVisible(true, DrillSearchFragment())

        }
    }

    override fun onPause() {
        super.onPause()
        (activity as MainActivity).searchHelper.setSearchVisible(false)
    }

    class FilterClickListener(val host: FragmentActivity, val owner: PracticeListFragment): View.OnClickListener {
        /**
         * The pop matches the back stack entry whose name is this fragment's class name, so the
         * transaction that showed it must have used that name.
         */
        override fun onClick(v: View) {
            // Return to the back stack entry of this fragment, removing it too
            host.supportFragmentManager.popBackStack(owner.javaClass.name, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
    }

    class DrillClickListener(val activity: FragmentActivity, val adapter: DrillAdapter,
                             val owner: PracticeListFragment): NoteAdapter.ItemClickListener {
        override fun onItemClick(v: View, position: Int) {
                // Opening a drill goes through PurchaseManager.purchase. On reward the drill's
                // detail screen opens.
                PurchaseManager.purchase(
                        owner.requireActivity() as MainActivity,
                        "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
                        callback = {
                            owner.runOrDefer(it, DrillPickerAction(ClickContext(this, position)))
                        })
        }
    }
}
