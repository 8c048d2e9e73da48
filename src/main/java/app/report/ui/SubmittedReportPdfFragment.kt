/*
 * Shows one submitted report's PDF inside PdfFragment's pdfView. loadPdf shows the progress dialog
 * and starts a PdfDownloadTask into a cache file named from the report uuid. PdfDownloadCallback
 * then feeds percent updates to the dialog, renders the file and dismisses the dialog once the
 * document loads. Cancelling the dialog stops the task and leaves the screen, and a render error
 * deletes the file and downloads it again. The clone action fetches the report's source form, sets
 * ReportManager.currentReport and opens DuplicateReportFragment when the report type is unlocked.
 */
package app.report.ui

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import app.ads.rewarded.PurchaseManager
import app.fragment.DownloadListener
import app.fragment.FragmentHelper
import app.fragment.PdfDownloadTask
import app.loader.FootballApi
import app.loader.ReportManager
import app.profile.form.PdfFragment
import app.widget.ProgressDialogHelper
import com.github.barteksc.pdfviewer.listener.OnErrorListener
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener
import com.github.barteksc.pdfviewer.util.FitPolicy
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.model.ReportRecords
import com.qualelia.footballsession.model.ReportSource
import com.qualelia.footballsession.view.MainActivity
import java.io.File

/**
 * Shows one report's PDF, with menu actions to email it or clone it into a new form.
 */
class SubmittedReportPdfFragment : PdfFragment() {
    /**
     * Set this before the fragment is shown. While it is null, loadPdf and cloning do nothing and
     * email passes a null record.
     */
    var report: ReportRecords.ReportRecord? = null
    /**
     * When true, the next time the fragment becomes visible the PDF loads once and the flag
     * resets.
     */
    var pendingDownload = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The menu is always enabled here, unlike the player report screen, which enables it only
        // when its menu is visible.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.report_result_menu, menu)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        if (!hidden) {
            // The cast requires a MainActivity host. Any other host throws ClassCastException.
            val activity = activity as MainActivity
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            if (imm?.isActive == true) {
                // A new View stands in when nothing has focus, so hideSoftInputFromWindow always
                // gets a view.
                val v = activity.currentFocus ?: View(activity)
                (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                        .hideSoftInputFromWindow(v.windowToken, 0)
            }
            this.activity?.setTitle(R.string.player_report)

            if(pendingDownload) {
                // progressDialog comes from PdfFragment. A load started here is the one deferred
                // through pendingDownload.
                loadPdf(progressDialog)
                // Clearing the flag after starting the load means each pending request triggers at
                // most one load.
                pendingDownload = false
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.i_email -> {
                val f = PlayerAssignFragment()
                f.reportRecord = report
                // The assign screen gets both the record and this fragment.
                f.reportFragment = this
                // This fragment is hidden, not replaced, so returning from the assign screen runs
                // onHiddenChanged again.
                activity?.let { FragmentHelper.hideFragment(it, f, this) }
                true
            }

            R.id.i_clone -> {
                createReport()
                true
            }
            else -> false
        }
    }

    /**
     * Does nothing when report or source_url is null. On failure, the server message is shown as a
     * toast.
     */
    private fun createReport() {
        report?.apply {
            source_url?.apply {
                FootballApi.reportApi.loadReportSource(this, object : FootballApi.ResultCallback<ReportSource>() {
                    override fun onSuccess(success: Boolean, message: String, response: ReportSource?) {
                        if (success) {
                            // The response can arrive after the fragment has left its activity, so
                            // activity is read again here and a null skips everything.
                            val activity = activity
                            if (activity != null && response != null) {
                                // currentReport is replaced before the unlock check, even when the
                                // form does not open. A null reportType opens nothing.
                                ReportManager.currentReport = response
                                val f = DuplicateReportFragment()
                                response.reportType?.apply {
                                    if (PurchaseManager.isReportUnlocked(this)) {
                                        FragmentHelper.addFragment(activity, f)
                                    } else {
                                        // On this path the form is not opened. requireContext
                                        // throws if the fragment is no longer attached when the
                                        // response arrives.
                                        PurchaseManager.getBillingClient(requireContext(), "subs_optimum_yearly")
                                    }
                                }
                            }
                        } else {
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                        }
                    }

                    // Failures reuse the unsuccessful branch of onSuccess, so their message is
                    // also shown as a toast.
                    override fun onFailure(tag: Boolean, message: String, errorCode: Int) = onSuccess(false, message)
                })
            }
        }
    }

    override fun loadPdf(progressDialog: ProgressDialogHelper) {
        report?.apply {
            // The file name is keyed by the report uuid. For example, uuid abc gives
            // player_report_abc.pdf.
            val path = "player_report_$uuid.pdf"

            progressDialog.dialog.show()
            val downloadTask = PdfDownloadTask(path)
            // updated_date drives the task's cache check: a cached file stamped at or after it is
            // reused. A report updated at 1000 ms with a file stamped 1500 ms is not fetched
            // again.
            downloadTask.lastModified = updated_date
            // Without an activity, the download still runs, but no cancel or completion handler is
            // attached.
            activity?.apply {
                progressDialog.dialog.setOnCancelListener(PdfDownloadCancelListener(downloadTask, this@SubmittedReportPdfFragment, progressDialog))
                // Both handlers hold the same task and dialog, so cancel and retry act on this
                // download.
                downloadTask.listener = PdfDownloadCallback(downloadTask, this@SubmittedReportPdfFragment, progressDialog)
            }
            // The task reads this URL as params[0]. An AsyncTask can be executed only once, so
            // each retry builds a new task through loadPdf.
            downloadTask.execute(FootballApi.buildUrl(report_link_pdf))
        }
    }

    /**
     * Cancelling the dialog stops the download, dismisses the dialog and leaves this screen.
     */
    class PdfDownloadCancelListener(private val task: PdfDownloadTask, private val fragment: SubmittedReportPdfFragment, private val progressDialog: ProgressDialogHelper) :
            DialogInterface.OnCancelListener {
        override fun onCancel(dialog: DialogInterface?) {
            // cancel(true) interrupts the worker, whose copy loop checks isCancelled on every
            // buffer. A cancelled task skips onPostExecute, so onDownloaded is not called.
            task.cancel(true)
            progressDialog.dialog.dismiss()
            // Leaves the screen rather than showing an empty viewer.
            fragment.activity?.onBackPressed()
        }
    }

    class PdfDownloadCallback(private val task: PdfDownloadTask, private val fragment: SubmittedReportPdfFragment, private val progressDialog: ProgressDialogHelper) :
            DownloadListener {
        override fun onDownloaded(file: File) {
            // pdfView belongs to PdfFragment, and each call starts a new configuration for the
            // same view.
            val build = fragment.pdfView.fromFile(file)
            build.enableSwipe(true)
            build.onError(OnErrorListener { t: Throwable? ->
                // Retry the download unless it was cancelled
                if (!task.isCancelled) {
                    // The file is deleted before each retry. Retries repeat on every failure until
                    // the task is cancelled.
                    file.delete()
                    // With the file gone, the task's cache check fails and a full download runs,
                    // showing the dialog again.
                    fragment.loadPdf(progressDialog)
                }
            })
            // The dialog stays up until the viewer has loaded the document, not just until the
            // bytes arrive.
            build.onLoad(OnLoadCompleteListener { page: Int ->
                progressDialog.dialog.dismiss()
            })
            build.enableDoubletap(true)
            // Pages fill the view width, start at the first page and sit with no gap between them.
            build.pageFitPolicy(FitPolicy.WIDTH)
            build.defaultPage(0)
            build.spacing(0)
            build.load()
        }

        override fun onProgress(progressCode: Int, progress: Long) {
            // Only progress code -2 with a non-zero progress updates the dialog. Other codes are
            // ignored.
            if (progressCode == -2 && progress != 0L) {
                // Only the -2 percent updates reach the bar, e.g. 4096 of 16384 bytes sets 25. The
                // start, connect and done codes are skipped.
                progressDialog.setProgress(progress.toInt())
            }
        }
    }
}
