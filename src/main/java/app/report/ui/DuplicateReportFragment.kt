/*
 * Shows a report form for duplicating reportSource, which NewReportFragment supplies along with
 * formItems, recycler, fab, adapter and updateFabState. onViewCreated builds five fixed rows plus
 * a club row whose SelectClubFragment reports back to this fragment, then wires the fab to
 * ReportClickListener. On click, that listener rewrites the same reportSource object into a new
 * report, adds it to ReportManager.reports, makes it currentReport and opens ReportDetailFragment.
 * onStartHook is left empty so the parent's start step is skipped here.
 */
package app.report.ui

import android.app.Activity
import android.os.Bundle
import android.view.View
import app.club.SelectClubFragment
import app.form.FormAdapter
import app.form.FormItem
import app.fragment.FragmentHelper
import app.loader.FootballDataStore
import app.loader.ReportManager
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.model.Note
import com.qualelia.footballsession.model.Physio
import com.qualelia.footballsession.model.Question
import com.qualelia.footballsession.model.ReportSource
import com.qualelia.footballsession.view.MainActivity
import java.util.Calendar
import java.util.UUID

class DuplicateReportFragment: NewReportFragment() {
    /**
     * Turns the given report into a new entry: it resets its comment, ids and creation time, then
     * makes it the current report and opens the detail screen.
     */
    class ReportClickListener(internal var activity: Activity?, internal var reportSource: ReportSource) : View.OnClickListener {
        override fun onClick(v: View) {
            reportSource.comment = Note()
            // Keeps the first six characters of a random UUID, e.g. "3f2a9c" from "3f2a9c1e-…".
            // These are always hex digits because the first dash comes at index 8.
            reportSource.diskUUID = UUID.randomUUID().toString().subSequence(0, 6).toString()
            // result_uuid is cleared and a new diskUUID is made, so the copy does not share the
            // source's ids.
            reportSource.result_uuid = null
            reportSource.createdDate = Calendar.getInstance().time
            // Questions are reloaded only when there are recorded answers. With none, the existing
            // questions are left as they are.
            if (reportSource.question_records.size > 0) {
                var questions: MutableList<Question> = ArrayList()
                try {
                    // If the lookup throws, the empty list is kept, so the questions are cleared
                    // and no scores get copied.
                    questions = FootballDataStore.findQuestions(reportSource)
                } catch (e: CloneNotSupportedException) {
                    e.printStackTrace()
                }

                // The new list replaces the old questions before the loop runs, so the scores land
                // on the reloaded questions.
                reportSource.setQuestions(questions)
                // copy the recorded scores onto the freshly loaded questions
                for (r in reportSource.question_records) {
                    // Every question whose pk matches gets the score, so duplicate pks all receive
                    // it. The cost is records × questions comparisons.
                    for (q in reportSource.questions) {
                        if (q.pk == r.pk) {
                            q.score = r.score.toInt()
                        }
                    }
                }
            }
            // The same object becomes both a list entry and the current report, so edits through
            // either one show in both.
            synchronized(ReportManager) { ReportManager.reports.add(reportSource) }
            ReportManager.currentReport = reportSource
            // A null activity, or a host that is not MainActivity, makes this cast throw.
            FragmentHelper.showFragment(activity as MainActivity, ReportDetailFragment())

        }

    }

    override fun onStartHook() {
        // don't call super class method
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The title is set again when the fragment is shown, because it is not reapplied while hidden.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        if (!hidden) {
            (activity as MainActivity).title = getString(R.string.duplicate_report)
        }
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as MainActivity).title = getString(R.string.duplicate_report)

        // toMutableList copies the option lists, so the form items never change the store's own
        // lists.
        val physio = FootballDataStore.physios
        // The options are null when the physio map lacks the key, and the form item then gets no
        // options.
        val bodyShapes = physio[Physio.BODY_SHAPE]?.options?.toMutableList()
        val bodyHeights = physio[Physio.BODY_HEIGHT]?.options?.toMutableList()

        // Report type and age group are disabled, so the copy keeps the source's values. The other
        // rows start from reportSource.
        val items: MutableList<FormItem> = arrayOf(
            FormItem(label = getString(R.string.player_name), field = reportSource.player?.name),
            FormItem(type = 1, title = getString(R.string.select_body_height), label = getString(R.string.body_height), field = reportSource.playerPhysio[Physio.BODY_HEIGHT], options = bodyHeights),
            FormItem(type = 1, title = getString(R.string.select_body_shape), label = getString(R.string.body_shape), field = reportSource.playerPhysio[Physio.BODY_SHAPE], options = bodyShapes),

            FormItem(label = getString(R.string.report_type), field = reportSource.reportType?.title, disabled = true),
            FormItem(label = getString(R.string.age_group), field = reportSource.ageGroup?.title, disabled = true)
        ).toMutableList()
        formItems = items

        // formItems was set just above, so this branch always runs.
        if (formItems != null) {
            val selectClubFragment = SelectClubFragment()
            selectClubFragment.listener = this@DuplicateReportFragment
            // The club row is appended after the five fixed rows.
            formItems!!.add(FormItem(type = 2, label = getString(R.string.club_brand), required = false, field = reportSource.club?.title, destination = selectClubFragment))
        }

        val activity = activity
        if (activity != null) {
            // The adapter shares the formItems list, so it includes the club row added above.
            setupRecycler(activity, FormAdapter(activity, formItems!!, this@DuplicateReportFragment, true), false, false)

            // A max of zero for view type 0 means those rows are never reused, so each gets a
            // fresh holder.
            recycler.recycledViewPool.setMaxRecycledViews(0, 0)
            // The listener keeps this reportSource reference, and the copy is made from it only
            // when the fab is clicked.
            fab.setOnClickListener(ReportClickListener(activity, reportSource))
        }

        // The fab starts enabled only if the initial form values are already valid.
        updateFabState((adapter as FormAdapter).isValid)
    }
}
