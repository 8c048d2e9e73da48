/*
 * Lists the submitted report records held in reportList and filters them through the activity's
 * search view. Showing or hiding the fragment swaps the toolbar between the search field and the
 * title. Destroying the view resets the search helper. Tapping a row opens
 * SubmittedReportPdfFragment for that record through FragmentHelper.hideFragment, which is also
 * given this list fragment.
 */
package app.report.ui

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.SearchView
import app.form.BaseListFragment
import app.form.NoteAdapter
import app.fragment.FragmentHelper
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.model.ReportRecords
import com.qualelia.footballsession.view.MainActivity

class ReportListFragment : BaseListFragment<ReportRecords.ReportRecord>(), SearchView.OnQueryTextListener {
    /**
     * Must be set before the view is created; when it is null no adapter is built.
     */
    var reportList: List<ReportRecords.ReportRecord>? = null
    override fun onDestroyView() {
        super.onDestroyView()
        val activity = activity as MainActivity
        // Undoes the enableSearch call made in onViewCreated.
        activity.searchHelper.reset()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        if (!hidden) {
            val activity = activity as MainActivity
            val helper = activity.searchHelper
            helper.searchView.visibility = View.VISIBLE
            helper.titleView.visibility = View.GONE
        } else {
            val activity = activity as MainActivity
            val helper = activity.searchHelper
            helper.searchView.visibility = View.GONE
            helper.titleView.visibility = View.VISIBLE
        }
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        // Returning false leaves submission to the search view's default handling.
        return false
    }

    override fun onQueryTextChange(newText: String): Boolean {
        // Each change in the query runs the adapter's filter on the new text. Returning true marks
        // the change as handled.
        if (adapter != null) adapter!!.ItemFilter().filter(newText)
        return true
    }

    override fun onStartHook() {}
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity = activity as MainActivity
        activity.searchHelper.enableSearch(this)
        fab.visibility = View.GONE
        blankHeader.text = getString(R.string.no_report_submitted)
        if (reportList != null) {
            blankHeader.visibility = View.GONE
            // toMutableList gives the adapter its own copy, so filtering does not change
            // reportList.
            val reportAdapter = SubmittedReportAdapter(activity, reportList!!.toMutableList())
            reportAdapter.itemClickListener = ReportItemClickListener(reportAdapter, this)
            setupRecycler(this.activity, reportAdapter)
        }
    }

    class ReportItemClickListener(private val adapter: SubmittedReportAdapter, private val fragment: ReportListFragment) : NoteAdapter.ItemClickListener {
        override fun onItemClick(view: View, position: Int) {
            val report = adapter.items.get(position)
            val detail = SubmittedReportPdfFragment()
            detail.report = report
            // The list fragment is passed with the detail screen. When this fragment is hidden or
            // shown again, onHiddenChanged switches the search view and the title.
            FragmentHelper.hideFragment(fragment.activity!!, detail, fragment)
        }
    }
}
