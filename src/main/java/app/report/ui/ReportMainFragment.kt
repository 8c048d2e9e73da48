/*
 * Hosts a two-tab pager with pending reports at index 0 and submitted reports at index 1. Both
 * pages are created once in onViewCreated, and the pager adapter hands out those same instances. A
 * third fragment, ReportListFragment, is not a page. It gets the submitted records through
 * onReportsLoaded and is bound to the toolbar search on resume. The floating button opens
 * SelectReportTypeFragment. A tab index stored in pendingPage is applied at the next resume.
 */
package app.report.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import app.fragment.FragmentHelper
import app.fragment.trackScreen
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.model.ReportRecords
import com.qualelia.footballsession.view.MainActivity
import com.qualelia.footballsession.view.custom_view.CustomViewPager

class ReportMainFragment : Fragment(), SubmittedReportListFragment.ReportsListener {


    private lateinit var pager: CustomViewPager
    private lateinit var pendingReport: PendingReportFragment
    private lateinit var submittedReport: SubmittedReportListFragment
    private lateinit var reportSearch: ReportListFragment

    /**
     * -1 means no tab switch is waiting. Another value is a tab index that onResume selects once
     * and then resets to -1.
     */
    var pendingPage = -1


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.f_report_main, container, false)

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // The cast throws ClassCastException if the host activity is not MainActivity.
        val main = activity as MainActivity
        main.toolbar.title = getString(R.string.football_session_reports)

        // add view click listener to search bar
        main.searchHelper.bindSearchClick(reportSearch)

        if (pendingPage != -1) {
            // The switch is applied here and not when pendingPage is set, because the pager only
            // exists once onViewCreated has run.
            pager.currentItem = pendingPage
            pendingPage = -1
        }
    }

    override fun onPause() {
        super.onPause()
        val main = activity as MainActivity
        // The search bar is hidden on leaving and bound again in onResume, so it only serves this
        // screen while it is shown.
        main.searchHelper.setSearchVisible(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        pendingReport = PendingReportFragment()
        // Registering as listener routes the submitted list's loaded records into reportSearch
        // through onReportsLoaded.
        submittedReport = SubmittedReportListFragment().apply {
            listener = this@ReportMainFragment
        }
        reportSearch = ReportListFragment()


        // The child fragment manager keeps the pages owned by this fragment. The
        // resume-only-current behaviour lets just the visible page reach the resumed state.
        val adapter = ReportPagerAdapter(childFragmentManager)
        pager = view.findViewById(R.id.vp_report_main)
        pager.adapter = adapter

        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageSelected(position: Int) {
                // getItem returns the stored page instance, so the tracked screen is the existing
                // fragment and not a new one.
                activity?.let { trackScreen(it, adapter.getItem(position)) }
            }

        })

        // Setup tabs on the top and link ViewPager with them
        val tabs = view.findViewById<TabLayout>(R.id.tb_report_main)
        // Tab labels come from ReportPagerAdapter.getPageTitle, in pager order.
        tabs.setupWithViewPager(pager)

        val fab = view.findViewById<FloatingActionButton>(R.id.fab)
        fab.setOnClickListener {
            activity?.apply {
                FragmentHelper.showFragment(this, SelectReportTypeFragment())
            }
        }
    }

    /**
     * This replaces reportSearch's list with the records the submitted tab has loaded.
     */
    override fun onReportsLoaded(list: MutableList<ReportRecords.ReportRecord>) {
        reportSearch.reportList = list
    }

    inner class ReportPagerAdapter(fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        override fun getPageTitle(position: Int): CharSequence? {
            when (position) {
                0 -> return getString(R.string.pending_reports)
                1 -> return getString(R.string.completed_reports)
            }

            // With getCount at 2, only positions 0 and 1 are asked for, and both have titles.
            return "-"
        }

        override fun getItem(position: Int): Fragment {
            // Any position other than 1 gets the pending page.
            return if (position == 1) {
                submittedReport
            } else {
                pendingReport
            }
        }

        override fun getCount(): Int {
            return 2
        }
    }
}
