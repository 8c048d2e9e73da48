/*
 * Shows a list of sessions narrowed by the text in the search box. Between onViewCreated and
 * onDestroyView, the host MainActivity's searchHelper routes query text to this fragment. Each
 * change runs the adapter's ItemFilter. The caller must set searchResults before the view is
 * created.
 */
package app.session.list

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.SearchView
import app.form.BaseListFragment
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.model.Session
import com.qualelia.footballsession.view.MainActivity

class SessionSearchFragment : BaseListFragment<Session>(), SearchView.OnQueryTextListener {

    /**
     * Read once, in onViewCreated, so a later assignment doesn't reach an adapter that already
     * exists.
     */
    var searchResults : MutableList<Session>? = null

    /**
     * Undoes the searchHelper attach made in onViewCreated, so only a live view receives query
     * callbacks.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        (activity as MainActivity).searchHelper.detach()
    }

    /**
     * Returning false leaves submit to SearchView's default handling; filtering already runs on
     * every text change.
     */
    override fun onQueryTextSubmit(query: String) = false

    override fun onQueryTextChange(newText: String): Boolean {
        // With no adapter the text is ignored. Returning true marks the change as handled.
        adapter?.ItemFilter()?.filter(newText)
        return true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as MainActivity).searchHelper.attach(this)

        fab.visibility = View.GONE
        blankHeader.text = getString(R.string.no_session_found)

        // Null results leave the recycler without an adapter and the no-session header visible.
        searchResults?.let {
            blankHeader.visibility = View.GONE
            val adapter = SessionListAdapter(requireActivity(), it)
            // Taps on a row go to SessionClickListener, which is given both the adapter and this
            // fragment.
            adapter.itemClickListener = SessionClickListener(adapter, this)
            setupRecycler(activity, adapter)
        }
    }

}
