/*
 * Opens a session's detail screen when a row is tapped. It first stores the tapped item in the
 * shared SessionHolder.session, then shows a SessionDetailFragment with its note button enabled.
 */
package app.session.list

import android.view.View
import app.form.NoteAdapter
import app.fragment.FragmentHelper
import app.loader.SessionHolder

class SessionClickListener(private val adapter: SessionListAdapter, private val fragment: SessionSearchFragment) : NoteAdapter.ItemClickListener {

    override fun onItemClick(view: View, position: Int) {
        SessionHolder.session = adapter.items[position]
        FragmentHelper.showFragment(fragment.activity!!, SessionDetailFragment().apply { showNoteButton = true })
    }
}
