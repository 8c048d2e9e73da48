/*
 * Downloads the PDF named by resource and shows it in a PDFView, with a progress dialog in front
 * until the document has loaded. onViewCreated binds the views, builds the dialog and starts
 * loadPdf. loadPdf runs a PdfDownloadTask whose listener passes progress to the dialog and, once
 * the file is on disk, configures and loads the viewer. Cancelling the dialog cancels the task and
 * leaves the screen. A file the viewer cannot open is deleted and fetched again.
 */
package app.profile.form

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.fragment.DownloadListener
import app.fragment.PdfDownloadTask
import app.widget.ProgressDialogHelper
import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.listener.OnErrorListener
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener
import com.github.barteksc.pdfviewer.util.FitPolicy
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.model.Resource
import java.io.File

open class PdfFragment:Fragment() {
    /**
     * Must be set before the view is created; while it is null, loadPdf shows nothing.
     */
    var resource: Resource? = null

    lateinit var pdfView: PDFView
    lateinit var fab: FloatingActionButton
    lateinit var progressDialog: ProgressDialogHelper

    /**
     * Does nothing when the fragment has no activity, when resource is null or when the file URL
     * has no last path segment. That segment names the download, so for a file value ending in
     * /guide.pdf the task is given guide.pdf.
     */
    open fun loadPdf(progressDialog: ProgressDialogHelper) {
        val activity = activity
        if (activity != null)
            resource?.let {
                progressDialog.dialog.show()

                val pdfFile = Uri.parse(it.file).lastPathSegment
                if (pdfFile != null) {
                    val task = PdfDownloadTask(pdfFile)
                    progressDialog.dialog.setOnCancelListener {
                        task.cancel(true)
                        progressDialog.dialog.dismiss()
                        activity.onBackPressed()
                    }

                    task.listener = object : DownloadListener {
                        override fun onProgress(status: Int, progress: Long) {
                            // Progress is shown only for status -2 with nonzero progress, and
                            // other calls are ignored. The Long is narrowed to Int for the dialog.
                            if (status == -2 && progress != 0L)
                                progressDialog.setProgress(progress.toInt())
                        }

                        override fun onDownloaded(file: File) {
                            pdfView.fromFile(file).apply {
                                enableSwipe(true)
                                // a file that fails to open is deleted and downloaded again
                                onError(object : OnErrorListener {
                                    override fun onError(e: Throwable) {
                                        // Checking isCancelled stops the delete-and-retry loop
                                        // once the user has cancelled the dialog.
                                        if (!task.isCancelled) {
                                            file.delete()
                                            loadPdf(progressDialog)
                                        }
                                    }
                                })

                                onLoad(OnLoadCompleteListener {
                                    // The dialog stays up through both the download and the
                                    // rendering, and only this callback closes it after a
                                    // successful load.
                                    progressDialog.dialog.dismiss()
                                })

                                swipeHorizontal(false)
                                enableDoubletap(true)
                                pageFitPolicy(FitPolicy.WIDTH)
                                defaultPage(0)
                                spacing(0)
                            } .load()
                        }
                    }

                    // execute gets the full file URL, while the constructor got only its last
                    // segment.
                    task.execute(it.file)
                }
            }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.f_pdf, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        pdfView = view.findViewById(R.id.pdfView)
        fab = view.findViewById(R.id.fab)

        activity?.let { activity ->
            progressDialog = ProgressDialogHelper(activity)

            loadPdf(progressDialog)
        }
    }
}
