/*
 * Opens session creation by listing goalkeeping programmes from FootballDataStore. Picking one
 * replaces SessionHolder.session with a fresh Session holding only that programme, then shows
 * SessionCreateFragment. An info menu item opens ProgrammeDescriptionsFragment. onStart calls
 * onStartHook, which is empty here and can be overridden because the class is open.
 */
package app.session.list

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import androidx.fragment.app.FragmentActivity
import app.fragment.FragmentHelper
import app.form.BaseListFragment
import app.form.NoteAdapter
import app.loader.FootballDataStore
import app.loader.SessionHolder
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.model.Programme
import com.qualelia.footballsession.model.Session
import com.qualelia.footballsession.view.MainActivity

open class ProgrammeListFragment : BaseListFragment<Programme>() {

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.info_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem) : Boolean {
        // Only the info item is handled and returns true. Any other item returns false.
        if (item.itemId == R.id.info) {
            FragmentHelper.showFragment(activity as MainActivity, ProgrammeDescriptionsFragment())
            return true
        }
        return false
    }

    class ProgrammeSelectListener(private val adapter: ProgrammeAdapter,
                                 private val activity: FragmentActivity)
        : NoteAdapter.ItemClickListener {

        override fun onItemClick(view: View, position: Int) {
            val createFragment = SessionCreateFragment()
            val p = adapter.items[position]
            // A new Session is created on every pick, so choices from an earlier session are
            // discarded.
            SessionHolder.session = Session().apply {
                programme = p
            }
            FragmentHelper.showFragment(activity, createFragment)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without this call onCreateOptionsMenu is never invoked and the info item does not
        // appear.
        setHasOptionsMenu(true)
        activity?.let { host ->
            (host as MainActivity).title = getString(R.string.pick_a_programme)
            // The fab is hidden because a programme is chosen by tapping a row.
            fab.visibility = View.GONE
            ProgrammeAdapter(host, FootballDataStore.getGoalkeepingProgrammes()).let {
                // The listener is assigned before setupRecycler attaches the adapter, because the
                // view holder dereferences it with !! on click.
                it.itemClickListener = ProgrammeSelectListener(it, host)
                setupRecycler(host, it, false, true)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // onStartHook runs after the framework's onStart on each start.
        onStartHook()
    }

    override fun onStartHook() {

    }
}
