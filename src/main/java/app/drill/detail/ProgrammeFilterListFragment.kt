/*
 * Turns a tap on a programme row into a programme-only Filter stored in SessionRecordManager, then
 * opens PracticeFilterFragment.
 */
package app.drill.detail

import android.os.Bundle
import android.view.View
import app.form.NoteAdapter
import app.fragment.FragmentHelper
import app.loader.SessionRecordManager
import app.session.list.ProgrammeAdapter
import com.qualelia.footballsession.model.Filter
import com.qualelia.footballsession.model.Programme

internal class ProgrammeFilterListFragment : app.session.list.ProgrammeListFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (adapter as ProgrammeAdapter).itemClickListener = object : NoteAdapter.ItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                val programme = adapter?.items?.get(position) as Programme
                val hostActivity = activity!!
                val practiceFilterFragment = PracticeFilterFragment()
                // Written to shared state before the fragment is shown; only the programme slot is
                // filled, and the other four arguments are null.
                SessionRecordManager.filter = Filter(null, programme, null, null, null)
                FragmentHelper.showFragment(hostActivity, practiceFilterFragment)
            }
        }
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStartHook() {
    }
}
