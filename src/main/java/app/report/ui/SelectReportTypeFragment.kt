/*
 * Lists report types so the user can pick one to start a new report, with an info menu entry that
 * opens ReportTypeInfoFragment. The chosen row becomes the type of a fresh ReportSource held in
 * ReportManager.currentReport, and then NewReportFragment is shown.
 */
package app.report.ui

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
import app.loader.ReportManager
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.model.ReportSource
import com.qualelia.footballsession.model.ReportType
import com.qualelia.footballsession.view.MainActivity

class SelectReportTypeFragment : BaseListFragment<ReportType>() {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true)

        val host = activity ?: return
        host as MainActivity

        host.setTitle(getString(R.string.select_report_type))

        fab.visibility = View.GONE

        val datas = FootballDataStore.reportTypes.values.toMutableList()
        datas.sort()
        val adapter = ReportTypeAdapter(requireContext(), datas)
        // The listener is attached before setupRecycler, because ReportTypeAdapter dereferences
        // itemClickListener with !! both when binding rows and when a row is clicked.
        adapter.itemClickListener = ReportTypeClickListener(adapter, host)

        setupRecycler(host, adapter, withSwipe = false, withDivider = false)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.info_menu, menu)
    }

    /**
     * Returns true only for the info item, which marks it handled; any other item returns false.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.info -> {
                val host = activity as MainActivity
                FragmentHelper.showFragment(host, ReportTypeInfoFragment())
                return true
            }
            else -> return false
        }
    }

    override fun onStartHook() {
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private class ReportTypeClickListener(private val adapter: ReportTypeAdapter, val host: FragmentActivity) : NoteAdapter.ItemClickListener {
        override fun onItemClick(view: View, position: Int) {
            // Each click creates a new ReportSource, which replaces any earlier current report. It
            // is stored before NewReportFragment is shown.
            val currentReport = ReportSource()
            currentReport.reportType = adapter.items[position]
            ReportManager.currentReport = currentReport
            FragmentHelper.showFragment(host, NewReportFragment())
        }
    }
}
