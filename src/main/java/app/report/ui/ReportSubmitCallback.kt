/*
 * Reacts to the outcome of a report submission. On success it deletes the submitted report and the
 * cache directory through ReportManager, saves, returns to the first back-stack entry and logs an
 * analytics event; on failure it shows the message as a toast. Either way it dismisses the
 * progress dialog and re-enables the confirm button.
 */
package app.report.ui

import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity as HostActivity
import app.loader.FootballApi
import app.loader.ReportManager
import com.google.firebase.analytics.FirebaseAnalytics
import com.qualelia.footballsession.model.ReportResult

class ReportSubmitCallback(
    private val activity: HostActivity,
    private val progressDialog: AlertDialog,
    private val fragment: ReportSubmitFragment
) :  FootballApi.ResultCallback<Any>() {
    override fun onProgress(successful: Boolean, message: String, result: Any?, code: Int) {
        val submitResult = result as ReportResult?

        if (successful) {
            ReportManager.deleteReport(fragment.reportSource)

            ReportManager.cacheDir?.delete()
            ReportManager.saveReport()

            // go back to main screen
            val topEntry = activity.supportFragmentManager.getBackStackEntryAt(0)
            // Flags of -1 include the inclusive bit, so the first entry and every entry above it
            // are popped; the back stack must hold at least one entry or getBackStackEntryAt(0)
            // throws.
            activity.supportFragmentManager.popBackStack(topEntry.id, -1)

            val activity = fragment.activity
            if (activity != null) {
                val bundle = fragment.reportSource.onCreateAnalyticsBundle()
                val isFirebaseDebug = Settings.System.getString(activity.contentResolver, "firebase.test.lab")
                Log.d("isFirebaseTestDevice", ("true" == isFirebaseDebug).toString())

                // A missing setting comes back as null, which is not equal to "true", so the event
                // is still logged on such devices.
                if ("true" != isFirebaseDebug) {
                    Log.d("ANALYTIC-byClick", "gk_submit_report")
                    val firebaseAnalytics = FirebaseAnalytics.getInstance(activity)
                    firebaseAnalytics.logEvent("gk_submit_report", bundle)
                }
            }
        } else {
            val toast = Toast.makeText(fragment.context, message, Toast.LENGTH_SHORT)
            toast.show()
        }

        progressDialog.dismiss()
        fragment.btnConfirm.isEnabled = true
    }
}
