/*
 * Handles the reply to a report submission by storing the outcome on the fragment. If the fragment
 * is already resumed, meaning its loading animations have finished, the callback acts at once;
 * otherwise ReportFragment.onReportCompleted acts on the stored fields later.
 */
package app.report.ui

import app.loader.FootballApi
import app.loader.ReportManager
import com.qualelia.footballsession.model.ReportResult

class ReportCallback(private val reportFragment: ReportFragment)
    : FootballApi.ResultCallback<ReportResult>() {
    override fun onProgress(resultPass: Boolean, message: String, data: ReportResult?, code: Int) {
        reportFragment.responseReceived = true
        reportFragment.success = resultPass
        if (resultPass) {
            // On success the returned uuid is stored on the report and the report is saved before
            // the PDF download starts.
            reportFragment.reportSource.result_uuid = data?.uuid
            ReportManager.saveReport()
            reportFragment.pendingResult = data
            if(reportFragment.resumed) {
                reportFragment.downloadReportPdf(data)
            }
        } else {
            reportFragment.errorMessage = message
            // A 401 is shown as the report-limit dialog, and every other failure code is shown as
            // a connection error.
            if (code == 401) {
                reportFragment.limitReached = true
                if (reportFragment.resumed) {
                    reportFragment.activity?.supportFragmentManager?.popBackStack()
                    reportFragment.showMaxReportsDialog(reportFragment.errorMessage)
                }
            } else {
                if (reportFragment.resumed) {
                    reportFragment.activity?.supportFragmentManager?.popBackStack()
                    reportFragment.showConnectionError(reportFragment.errorMessage)
                }
            }
            // A failed submission loses the date stamped in ReportFragment.onViewCreated.
            reportFragment.reportSource.submittedDate = null
        }
    }
}
