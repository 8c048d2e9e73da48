/*
 * Shows the pending reports from ReportManager as a swipeable list in which a swipe deletes after
 * confirmation. Tapping a row makes that report ReportManager.currentReport and opens
 * ReportDetailFragment. The list is copied when the view is created, and the blank-state texts are
 * set before updateBlankState runs.
 */
package app.report.ui

import android.os.Bundle
import android.view.View
import app.form.BaseListFragment
import app.form.NoteAdapter
import app.fragment.FragmentHelper
import app.loader.ReportManager
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.model.ReportSource

class PendingReportFragment : BaseListFragment<ReportSource>() {

    override fun onStartHook() {

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        blankHeader.text = getString(R.string.no_report)
        blankDescription.text = getString(R.string.no_reports_have_been_created)

        activity?.let {
            // The lock on ReportManager covers only the copy into a new mutable list, so the
            // adapter owns its own list. ReportAdapter.removeItem therefore has to delete from
            // both the manager and this copy.
            val adapter = ReportAdapter(it, synchronized(ReportManager) { ReportManager.getReports().toMutableList() })
            adapter.itemClickListener = (object : NoteAdapter.ItemClickListener {
                override fun onItemClick(view: View, position: Int) {
                    // ReportDetailFragment is built with no arguments, so the chosen report
                    // reaches it only through ReportManager.currentReport, which must be set
                    // before showFragment.
                    ReportManager.currentReport = adapter.items[position]
                    FragmentHelper.showFragment(it, ReportDetailFragment())
                }
            })

            setupRecycler(
                it,
                adapter,
                withSwipe = true,
                title = getString(R.string.delete_report),
                message = getString(R.string.deleted_report_cannot_be_restored))
        }

        fab.visibility = View.GONE
        updateBlankState()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
