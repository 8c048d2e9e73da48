/*
 * Shows a loading summary of the current report while the report is sent to the server, then
 * downloads and opens the generated PDF. onViewCreated fills the header, builds one row per corner
 * plus a comment row, and submits the report. Two events can arrive in either order: the server
 * reply through ReportCallback and the end of all row animations through onReportCompleted. The
 * public flags record whichever event comes first, and the second event acts on them. On success,
 * downloadReportPdf reports download progress, then runs the purchase flow before handing the PDF
 * screen action to runOrDefer.
 */
package app.report.ui

import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import app.ads.rewarded.PurchaseManager
import app.fragment.DownloadListener
import app.fragment.FragmentHelper
import app.fragment.PdfDownloadTask
import app.form.BaseListFragment
import app.loader.FootballApi
import app.loader.FootballDataStore
import app.loader.ReportManager
import app.report.ui.ReportLoadingAdapter.Item
import app.report.ui.ReportLoadingAdapter.ReportCompleteListener
import app.subscription.SubscriptionFragment
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.model.Note
import com.qualelia.footballsession.model.ReportResult
import com.qualelia.footballsession.model.ReportSource
import com.qualelia.footballsession.view.MainActivity
import java.io.File
import java.util.Calendar

class ReportFragment : BaseListFragment<Item>(), ReportCompleteListener {

    /**
     * Assigned from ReportManager.currentReport in onViewCreated. Because it is lateinit, reading
     * it before then throws.
     */
    lateinit var reportSource: ReportSource
    /**
     * Set by ReportCallback when any reply arrives. It also stops onViewCreated from submitting a
     * second time.
     */
    var responseReceived = false
    var success = false
    var limitReached = false
    /**
     * Marks that the row animations have finished; it is not tied to the fragment lifecycle.
     * ReportCallback acts immediately only when this is already true.
     */
    var resumed = false
    /**
     * Holds a successful reply until the animations finish, for use in onReportCompleted.
     */
    var pendingResult: ReportResult? = null
    /**
     * Holds the server message that the failure dialogs show when they open later.
     */
    var errorMessage = ""

    override fun onStartHook() {
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private object DismissListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    private object CancelClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    /**
     * The dialog is built on the host activity, so nothing is shown if the fragment is detached.
     */
    fun showConnectionError(errorMessage: String?) {
        activity?.let {
            val dialogBuilder = AlertDialog.Builder(it)
            dialogBuilder.setTitle("Connection error")
                    .setMessage(errorMessage)
                    .setPositiveButton(R.string.okay, DismissListener)
            dialogBuilder.setCancelable(true)
            dialogBuilder.show()
        }
    }

    /**
     * The positive button opens SubscriptionFragment, and the negative button only dismisses the
     * dialog.
     */
    fun showMaxReportsDialog(errorMessage: String?) {
        activity?.let {
            val dialogBuilder = AlertDialog.Builder(it)
            dialogBuilder.setTitle("Maximum reports reached")
                    .setMessage(errorMessage)
                    .setPositiveButton(R.string.subscribe) { _, _ ->
                        FragmentHelper.showFragment(it, SubscriptionFragment())
                    }
                    .setNegativeButton(getString(R.string.cancel), CancelClickListener)
            dialogBuilder.setCancelable(true)
            dialogBuilder.show()
        }
    }

    /**
     * If no reply has arrived yet, this only sets resumed, and ReportCallback handles the outcome
     * when the reply comes.
     */
    override fun onReportCompleted() {
        // Rows bound later (scrolled in) end their animations again; only the first completion counts.
        if (resumed) return
        resumed = true
        if(responseReceived) {
            if (success) {
                activity?.also {
                    downloadReportPdf(pendingResult)
                }
            } else {
                activity?.also {
                    // The screen is popped before the dialog is shown. The dialog belongs to the
                    // activity, so it stays after this screen leaves.
                    it.supportFragmentManager.popBackStack()
                    if (limitReached) {
                        showMaxReportsDialog(errorMessage)
                    } else {
                        showConnectionError(errorMessage)
                    }
                }
            }
        }
    }

    /**
     * Marks the submission stage as finished at 100%, then fetches the PDF for the result. A null
     * result leaves only the progress text changed.
     */
    fun downloadReportPdf(result: ReportResult?) {
        pb.progress = 100
        ll_tvProgress.text = "Report submitted... 100%"
        activity?.also {
            if (result != null) {
                val downloadTask =
                        PdfDownloadTask("player_report_" + result.uuid + ".pdf")
                downloadTask.setDownloadListener(object: DownloadListener {
                    override fun onDownloaded(savedPdfFile: File) {
                        val reportPdfFragment = ReportPdfFragment()
                        reportPdfFragment.pdfFile = savedPdfFile
                        // The download ends asynchronously. If the fragment is no longer added by
                        // then, no PDF screen is opened.
                        if (isAdded) {
                            // Stores the saved file on ReportManager, then passes the purchase
                            // callback's success flag and the PDF screen action to runOrDefer.
                            ReportManager.cacheDir = savedPdfFile
                            (activity as MainActivity?)?.let { mainActivity ->
                                PurchaseManager.purchase(requireActivity() as MainActivity, "ca-app-pub-0000000000000000/0000000000", true, false, true) { isSuccess ->
                                    runOrDefer(isSuccess, StartReportAction(PdfScreen(mainActivity, reportPdfFragment)))
                                }
                            }
                        }
                    }

                    // The label changes are posted to the main looper, so they run on the UI
                    // thread from whichever thread reports progress.
                    override fun onProgress(progressCode: Int, progress: Long) {
                        pb.progress = progress.toInt()
                        Handler(Looper.getMainLooper()).post {
                            // stage codes reported by the download task
                            when(progressCode) {
                                -1 -> ll_tvProgress.text = "Generating report... $progress%"
                                -2 -> ll_tvProgress.text = "Preparing report for preview... $progress%"
                                1 -> ll_tvProgress.text = "Report generated... $progress%"
                                // Stage 2 is the last one, so the spinner is replaced by the done
                                // icon. Codes not listed leave the text unchanged.
                                2 -> {
                                    ll_pb2.visibility = View.GONE
                                    ll_iv_done.visibility = View.VISIBLE
                                    ll_tvProgress.text = "Report ready for preview. $progress%"
                                }
                            }
                        }
                    }
                })
                downloadTask.forceDownload = true
                // The PDF address is built from the result's report_link_pdf through
                // FootballApi.buildUrl.
                downloadTask.execute(FootballApi.buildUrl(result.report_link_pdf))
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        reportSource = ReportManager.currentReport
        lHeader.visibility = View.VISIBLE
        headerTitle.text = reportSource.player?.name
        headerDetail1.text = reportSource.ageGroup?.title
        headerDetail2.text = reportSource.position?.title
        headerDetail3.text = reportSource.reportType?.title
        // The score is formatted to one decimal place, so 72.46 shows as "72.5%". The default
        // locale picks the decimal separator.
        scoreBox.text = "${String.format("%.1f", reportSource.totalScore)}%"
        scoreBox.visibility = View.VISIBLE
        // The recycled view pool keeps no holders of view type 0, so rows that scroll back in are
        // not given pooled holders.
        recycler.recycledViewPool.setMaxRecycledViews(0, 0)
        fab.visibility = View.GONE
        waveLoadingView.visibility = View.GONE
        pb.visibility = View.VISIBLE
        ll.visibility = View.VISIBLE
        ll_tvProgress.text = "Generating report... 0%"
        activity?.also {
            (it as MainActivity).setTitle(getString(R.string.report_summary))
            val items = arrayListOf<Item>()
            val cornerList = FootballDataStore.fourCorners.values.toMutableList()
            // Corners are sorted by their natural order, then the comment row goes last.
            cornerList.sort()
            cornerList.forEach {
                items.add(Item(it, null))
            }
            val comment = Note(getString(R.string.comment))
            items.add(Item(null, comment))
            setupRecycler(activity = it,
                    itemAdapter = ReportLoadingAdapter(it, items, reportSource, this))
        }
        // The report is stamped as submitted now but not yet submitted. ReportCallback clears this
        // date again on failure.
        reportSource.submittedDate = Calendar.getInstance().time
        reportSource.submitted = false
        // Sent once per screen: a rebuilt view (e.g. back from the subscription screen) does not post again.
        if (!responseReceived) FootballApi.reportApi.submitReport(reportSource, ReportCallback(this))
    }

}
