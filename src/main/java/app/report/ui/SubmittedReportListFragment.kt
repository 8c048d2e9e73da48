/*
 * Lists submitted reports fetched through FootballApi.reportApi and opens
 * SubmittedReportPdfFragment for a tapped row. All data goes through loadReports, which onCreate,
 * onViewCreated, onResume and pull-to-refresh all call. Its callback fills the
 * SubmittedReportAdapter made in onViewCreated, passes the records to listener and stops the
 * refresh spinner. A response that lands before the adapter exists skips the list update but still
 * reaches listener.
 */
package app.report.ui

import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentActivity
import app.form.NoteAdapter
import app.form.SwipeRefreshFragment
import app.fragment.FragmentHelper
import app.loader.FootballApi
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.model.ReportRecords

/**
 * Swipe-to-refresh list of submitted reports. Each successful load replaces the adapter items and
 * notifies listener.
 */
open class SubmittedReportListFragment : SwipeRefreshFragment<ReportRecords.ReportRecord>() {
    /**
     * The owner sets this to receive every successfully loaded list.
     */
    var listener: ReportsListener? = null

    /**
     * Loads also run from onCreate and onViewCreated. Every call issues its own request.
     */
    override fun onResume() {
        super.onResume()

        loadReports()
        updateBlankState()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // No view or adapter exists yet here, so this result fills the list only if it arrives
        // after onViewCreated.
        loadReports()
        updateBlankState()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        blankHeader.text = getString(R.string.no_report_submitted)
        blankDescription.text = getString(R.string.no_reports_have_been_created)
        val activity = activity

        if (activity != null) {
            val reportAdapter = SubmittedReportAdapter(activity)
            val reportDetailListener = ReportItemClickListener(reportAdapter, activity)
            reportAdapter.itemClickListener = reportDetailListener
            setupRecycler(activity, reportAdapter)
        }

        // The FAB is hidden because this screen has no add action.
        fab.visibility = View.GONE
        loadReports()
    }

    fun loadReports() {
        FootballApi.reportApi.loadReports(object : FootballApi.ResultCallback<ReportRecords>() {
            override fun onResult(success: Boolean, message: String?, response: ReportRecords?) {
                if (success) {
                    adapter?.apply {
                        // Records are sorted by their natural order. A successful response with
                        // null records throws.
                        val reports = (response?.reportRecords
                                ?: throw NullPointerException()).toMutableList()
                        // With no comparator given, sort uses ReportRecord's own compareTo.
                        reports.sort()
                        updateItems(reports)
                    }
                    // The listener gets a separate, unsorted copy, not the adapter's list.
                    listener?.onReportsLoaded((response?.reportRecords ?: throw NullPointerException()).toMutableList())
                }
                // The blank state and the refresh spinner are reset after failed loads too.
                updateBlankState()
                refreshLayout.isRefreshing = false
            }
        })

    }

    override fun onRefresh() {
        // Each pull sends a new request. If several are in flight, the last response to arrive
        // sets the list.
        loadReports()
    }

    interface ReportsListener {
        /**
         * The listener gets a fresh mutable copy each time, so changing it does not touch the
         * adapter.
         */
        fun onReportsLoaded(reports: MutableList<ReportRecords.ReportRecord>)
    }

    class ReportItemClickListener(private val adapter: SubmittedReportAdapter, private val activity: FragmentActivity) : NoteAdapter.ItemClickListener {
        override fun onItemClick(view: View, position: Int) {
            // The record is read from the adapter at click time, so it matches the list currently
            // shown.
            FragmentHelper.showFragment(activity, SubmittedReportPdfFragment().apply { report = adapter.items[position] })
        }
    }
}
