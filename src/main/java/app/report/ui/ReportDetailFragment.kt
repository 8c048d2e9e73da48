/*
 * Shows ReportManager's current report as a list. A header shows the player, age group, position
 * and report type. Below it is one row for each four-corner entry in sorted order, then a final
 * comment row. Tapping a row opens ReportQuestionFragment for that corner or for the comment. The
 * fab moves on to ReportFragment, and its state follows reportSource.isCompleted(). The menu's
 * delete action removes the report through ReportManager and goes back. Each time the view is
 * created, the current report is also saved.
 */
package app.report.ui

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import app.form.BaseListFragment
import app.form.NoteAdapter
import app.fragment.FragmentHelper
import app.loader.FootballDataStore
import app.loader.ReportManager
import app.report.ui.ReportStatusAdapter.Item as StatusItem
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.model.Note
import com.qualelia.footballsession.model.ReportSource
import com.qualelia.footballsession.view.MainActivity

class ReportDetailFragment : BaseListFragment<StatusItem>() {
    /**
     * Set in onViewCreated from ReportManager.currentReport. The header, adapter, delete action
     * and fab state all use this instance.
     */
    lateinit var reportSource: ReportSource

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.delete_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.delete) {
            // The report is deleted first, then the screen is left.
            ReportManager.deleteReport(reportSource)
            activity?.onBackPressed()
            true
        } else false
    }

    override fun onStartHook() {}
    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        reportSource = ReportManager.currentReport
        lHeader.visibility = View.VISIBLE
        headerTitle.text = reportSource.player?.name
        headerDetail1.text = reportSource.ageGroup?.title
        headerDetail2.text = reportSource.position?.title
        headerDetail3.text = reportSource.reportType?.title
        val activity = activity
        if (activity != null) {
            (activity as MainActivity).setTitle("")
            // Sorting copies of the map's values gives a fixed row order that does not depend on
            // the map's iteration order.
            val items = FootballDataStore.fourCorners.values.toMutableList()
            items.sort()
            val statusItemList = ArrayList<StatusItem>()
            for (fourCorner in items) {
                // Each row holds either a four-corner entry or a comment. The click listener
                // chooses the target screen by which one is non-null.
                val item = StatusItem(fourCorner, null)
                statusItemList.add(item)
            }
            val comment = Note(getString(R.string.comment))
            // The comment row is always added last, after every four-corner row.
            statusItemList.add(StatusItem(null, comment))
            val statusAdapter = ReportStatusAdapter(activity, statusItemList, reportSource)
            statusAdapter.itemClickListener = ReportDetailClickListener(statusAdapter, this)
            setupRecycler(activity, statusAdapter)
        }

        fab.setImageResource(R.drawable.ic_arrow_forward)
        fab.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The !! throws if the fragment is no longer attached when the button is tapped.
                FragmentHelper.showFragment(this@ReportDetailFragment.activity!!, ReportFragment())
            }
        })
        // Saved on every view creation, before the fab state is worked out from the same report.
        ReportManager.saveReport()
        updateFabState(reportSource.isCompleted())
    }

    internal class ReportDetailClickListener(private val adapter: ReportStatusAdapter, private val fragment: ReportDetailFragment) : NoteAdapter.ItemClickListener {
        override fun onItemClick(view: View, position: Int) {
            // The position indexes the adapter's own item list, so it matches the row that was
            // tapped.
            val item = adapter.items.get(position)
            if (item.fourCorner != null) {
                val activity = fragment.activity
                if (activity != null) {
                    FragmentHelper.showFragment(activity, ReportQuestionFragment.newInstance(item.fourCorner))
                }
            }
            if (item.comment != null) {
                val activity = fragment.activity
                if (activity != null) {
                    FragmentHelper.showFragment(activity, ReportQuestionFragment.newInstance(null, item.comment))
                }
            }
        }
    }
}
