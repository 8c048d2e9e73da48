/*
 * Runs the form for starting a new goalkeeper report, editing the report that ReportManager
 * currently holds. onViewCreated reads that report, sets its position, builds the rows for name,
 * height, body shape, age group and club, and attaches them to a FormAdapter. Each selection comes
 * back through onOptionSelected, which writes it into the same report and updates the fab. A fab
 * click runs CreateClickListener, which stamps the report, attaches its questions, registers it
 * and opens the detail screen. reportSource is lateinit, so onViewCreated must run before any
 * selection callback.
 */
package app.report.ui

import android.app.Activity
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import androidx.fragment.app.Fragment
import app.club.SelectClubFragment
import app.form.BaseListFragment
import app.form.FormAdapter
import app.form.FormCallback
import app.form.FormItem
import app.form.Slot
import app.fragment.FragmentHelper
import app.loader.FootballDataStore
import app.loader.ReportManager
import com.google.firebase.analytics.FirebaseAnalytics
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.model.AgeGroup
import com.qualelia.footballsession.model.Club
import com.qualelia.footballsession.model.Physio
import com.qualelia.footballsession.model.Player
import com.qualelia.footballsession.model.Question
import com.qualelia.footballsession.model.ReportSource
import com.qualelia.footballsession.view.MainActivity
import java.util.Calendar

open class NewReportFragment : BaseListFragment<FormItem>(), FormCallback {

    /**
     * Same object as ReportManager.currentReport, so edits here change the shared report directly;
     * reading it before onViewCreated throws.
     */
    lateinit var reportSource: ReportSource
    /**
     * Same list instance that the adapter displays.
     */
    var formItems: MutableList<FormItem>? = null

    override fun showFragment(subFragment: Fragment) {
        FragmentHelper.hideFragment(activity as MainActivity, subFragment, this)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        if (!hidden) {
            (activity as MainActivity).toolbar.title = getString(R.string.start_new_report)
        }
    }

    override fun onValidityChanged(valid: Boolean) {
        updateFabState(valid)
    }

    override fun onOptionSelected(optionItem: Slot) {
        val subItem = optionItem.value
        // Player is created lazily on the first selection of any kind.
        if (reportSource.player == null) {
            reportSource.player = Player()
        }
        if (subItem is String) {
            // For a text value the name is read from row 0's field and trimmed, not from the value
            // itself.
            reportSource.player?.name = adapter?.getItem(0)?.field?.trim()
        }
        if (subItem is Physio.Option) {
            adapter?.getItem(optionItem.index)?.field = subItem.toString()
            // Keyed by the option's code; `!!` throws if an option has no code.
            reportSource.playerPhysio[subItem.code!!] = subItem.toString()
        }
        if (subItem is AgeGroup) {
            adapter?.getItem(optionItem.index)?.field = subItem.title
            reportSource.ageGroup = subItem
        }
        if (subItem is Club) {
            adapter?.getItem(optionItem.index)?.field = subItem.title
            reportSource.club = subItem
            // Only a club selection redraws the whole list.
            adapter?.notifyDataSetChanged()
        }
        // After every selection the fab follows the adapter's overall validity.
        fab.isEnabled = (adapter as FormAdapter).isValid
    }

    override fun getOptionLabel(optionItem: Slot): String? {
        return null
    }

    /**
     * Holds the report captured when the view was created and finalises it on click.
     */
    private class CreateClickListener(
        var activity: Activity,
        var report: ReportSource
    ) : View.OnClickListener {

        override fun onClick(v: View) {
            val bundle = report.onCreateAnalyticsBundle()
            // events are not logged on Firebase Test Lab devices
            val testLab = Settings.System.getString(activity.contentResolver, "firebase.test.lab")
            Log.d("isFirebaseTestDevice", ("true" == testLab).toString())
            // The setting is null on ordinary devices, which is not "true", so the event is logged
            // there.
            if ("true" != testLab) {
                Log.d("ANALYTIC-byClick", "gk_create_report")
                FirebaseAnalytics.getInstance(activity).logEvent("gk_create_report", bundle)
            }

            report.createdDate = Calendar.getInstance().time

            val questions: MutableList<Question>
            // If cloning fails, the report gets an empty question list and creation still goes on.
            questions = try {
                FootballDataStore.findQuestions(report)
            } catch (e: CloneNotSupportedException) {
                e.printStackTrace()
                ArrayList()
            }

            report.setQuestions(questions)
            // The add is done under a lock on ReportManager, but currentReport is set outside it.
            synchronized(ReportManager) { ReportManager.reports.add(report) }
            ReportManager.currentReport = report
            FragmentHelper.showFragment(activity as MainActivity, ReportDetailFragment())
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as MainActivity).title = getString(R.string.start_new_report)

        // the report being set up
        reportSource = ReportManager.currentReport

        // set current position to goalkeepers
        for (position in FootballDataStore.positions.values) {
            // There is no break, so if several positions have this title the last one iterated
            // wins, and if none does the position stays unchanged.
            if (position.title == "Goalkeeper") {
                reportSource.position = position
            }
        }

        // fab shows a forward arrow
        fab.setImageResource(R.drawable.ic_arrow_forward)

        // prepare list of player physio body types to select from
        val shapes = FootballDataStore.physios[Physio.BODY_SHAPE]?.options?.toMutableList()
        // These are null when the physio type or the report type hint is missing.
        val heights = FootballDataStore.physios[Physio.BODY_HEIGHT]?.options?.toMutableList()
        val hint = FootballDataStore.findReportTypeHint(reportSource.reportType)
        val ageGroups = hint?.ageGroups_

        // item types: 1 selects from options, 2 opens a fragment
        val formItems = arrayOf(
            FormItem(label = getString(R.string.player_name)),
            FormItem(1, getString(R.string.select_body_height),
                getString(R.string.body_height), options = heights),
            FormItem(1, getString(R.string.select_body_shape),
                getString(R.string.body_shape), options = shapes),
            FormItem(1, getString(R.string.select_an_age_group),
                getString(R.string.age_group), options = ageGroups)
        ).toMutableList()
        this.formItems = formItems

        val club = reportSource.club
        // Makes the club picker report its choice back through onOptionSelected.
        val clubFragment = SelectClubFragment().apply {
            listener = this@NewReportFragment
        }
        // The club row starts with the title of any club already on the report.
        formItems.add(FormItem(2,
            "", getString(R.string.club_brand), false, club?.title,
            destination = clubFragment))

        activity?.also { activity ->
            val adapter = FormAdapter(activity, formItems, this, true)
            // The adapter and fab listener are only set while an activity is attached.
            setupRecycler(activity, adapter, false, false)
            // no pooled views for view type 0
            recycler.recycledViewPool.setMaxRecycledViews(0, 0)
            fab.setOnClickListener(CreateClickListener(activity as MainActivity, reportSource))
        }

        // Sets the fab's starting state before any selection is made.
        updateFabState((adapter as FormAdapter).isValid)
    }

    override fun onStartHook() {}

    override fun onStart() {
        super.onStart()
        // Called after super.onStart; empty here, so subclasses of this open class can add
        // start-up work.
        onStartHook()
    }
}
