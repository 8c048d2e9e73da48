/*
 * Confirmation screen for sending the report that ReportManager holds as current. On confirm, the
 * button is disabled, the report is marked submitted, a progress dialog with an indeterminate
 * spinner is shown that the user cannot cancel, and the report is passed to
 * FootballApi.reportApi.submitReport with a ReportSubmitCallback. That callback later dismisses
 * the dialog and re-enables the button.
 */
package app.report.ui

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import app.form.ConfirmFragment
import app.loader.FootballApi
import app.loader.ReportManager
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.model.ReportSource

class ReportSubmitFragment : ConfirmFragment() {
    lateinit var reportSource : ReportSource

    companion object {
        val DEFAULT_INDEX = 0
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun releaseViews() {

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // reportSource is lateinit and set only here, and the callback reads it, so it must not be
        // touched before the view is created.
        reportSource = ReportManager.currentReport

        tvMessage.text = getString(R.string.report_submit_confirmation)
        btnConfirm.text = getString(R.string.submit)

        btnConfirm.setOnClickListener {
            val fragment = this@ReportSubmitFragment
            // Disabling the button before sending stops a second tap from starting another
            // submission while the first is still pending.
            fragment.btnConfirm.isEnabled = false
            val activity = fragment.activity
            if (activity != null) {
                fragment.reportSource.submitted = true

                val dialogContentView = LinearLayout(activity)
                val progressBar = ProgressBar(activity)
                progressBar.isIndeterminate = true
                progressBar.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                dialogContentView.addView(progressBar)

                val builder = AlertDialog.Builder(activity)
                builder.setCancelable(false)
                builder.setView(dialogContentView)
                val dialog = builder.create()
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                // A transparent window background leaves only the spinner visible instead of a
                // dialog frame.
                dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

                dialog.show()

                FootballApi.reportApi.submitReport(fragment.reportSource,
                    ReportSubmitCallback(activity, dialog, fragment))
            }
        }
    }
}
