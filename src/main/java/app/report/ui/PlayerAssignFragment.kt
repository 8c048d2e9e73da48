/*
 * Lets the user enter a player's email for a report record and send that record with
 * FootballApi.reportApi.assignPlayer. The email field's watcher turns the floating button on, with
 * the accent tint, only while the trimmed text matches Patterns.EMAIL_ADDRESS; otherwise the
 * button is off and grey. A click hides the keyboard, writes the trimmed email into reportRecord
 * and starts the request. On success the callback copies the server's updated_date into that same
 * record, sets pendingDownload on reportFragment and goes back. Both properties are read only
 * after the view exists, so they should be set before the fragment is shown.
 */
package app.report.ui

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import app.loader.FootballApi
import app.widget.SimpleTextWatcher
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.model.ReportRecords
import com.qualelia.footballsession.view.MainActivity
import util.text.toEditable
import java.text.DateFormat

class PlayerAssignFragment : Fragment() {
    /**
     * The record shown and sent. The click handler changes this object in place. When it is null
     * the message stays hidden and a click sends nothing.
     */
    var reportRecord: ReportRecords.ReportRecord? = null
    private lateinit var fab: FloatingActionButton
    private lateinit var etEmail: EditText
    private lateinit var tvMessage: TextView

    /**
     * Screen whose pendingDownload is set to true after a successful send. When it is null that
     * step is skipped.
     */
    var reportFragment: SubmittedReportPdfFragment? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.f_report_player_assign, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setHasOptionsMenu(false)
        (activity as MainActivity).toolbar.setTitle(R.string.assign_player)
        fab = view.findViewById(R.id.fab)
        etEmail = view.findViewById(R.id.et_email)
        tvMessage = view.findViewById(R.id.tv_message)
        fab.setOnClickListener(SendClickListener())
        etEmail.addTextChangedListener(EmailTextWatcher())
        val email = reportRecord?.player_email?.trim()
        // "-" marks a report that has not been sent to a player yet
        val showMessage = !email.isNullOrBlank() && email != "-"
        // Set once here, then overridden in each branch below; the else branch uses GONE, so the
        // message takes no space.
        tvMessage.visibility = if (showMessage) View.VISIBLE else View.INVISIBLE
        if (showMessage) {
            tvMessage.visibility = View.VISIBLE

            // The !! holds because showMessage is true only when the email was read from a
            // non-null record.
            val date = reportRecord!!.updated_date
            val sdf = DateFormat.getDateInstance()
            // getDateInstance uses the default style and locale. A null updated_date prints "-"
            // after the label.
            tvMessage.text = getString(R.string.sent_at) + " " + (if (date != null) sdf.format(date) else "-")

            // Setting the text fires EmailTextWatcher, so a valid stored address turns the button
            // on straight away.
            etEmail.setText(reportRecord?.player_email?.toEditable())
        } else {
            tvMessage.visibility = View.GONE
            // With no address yet the watcher has not run, so the button starts off.
            EmailTextWatcher().onTextChanged("", 0, 0, 0)
        }
    }

    /**
     * Ignores the callback arguments and reads the field itself, so a call with dummy values, as
     * in onViewCreated, still checks the current text.
     */
    private inner class EmailTextWatcher : SimpleTextWatcher() {
        override fun onTextChanged(sequence: CharSequence, start: Int, before: Int, count: Int) {
            val email = etEmail.text.toString().trim()
            if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                fab.isEnabled = true
                fab.backgroundTintList = ColorStateList.valueOf(resources.getColor(R.color.colorAccent, null))
            } else {
                fab.isEnabled = false
                fab.backgroundTintList = ColorStateList.valueOf(resources.getColor(R.color.light_grey, null))
            }
        }
    }

    private inner class SendClickListener : View.OnClickListener {
        override fun onClick(view: View) {
            val activity: Activity? = activity
            if (activity != null) {
                // The keyboard is hidden only when an input method is active. When nothing has
                // focus, a new View supplies the window token.
                val im = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                if (im != null && im.isActive) {
                    var v = activity.currentFocus
                    if (v == null) v = View(activity)
                    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(v.windowToken, 0)
                }
            }
            // Stays off until the callback turns it on again, so a second tap cannot start another
            // request while one is running.
            fab.isEnabled = false
            val currentRecord = reportRecord
            if (currentRecord != null) {
                // The trimmed email is saved on the record before the request, so the record sent
                // carries it. It stays there even if the send fails.
                currentRecord.player_email = etEmail.text.toString().trim()
            }
            val record = reportRecord
            if (record != null) {
                FootballApi.reportApi.assignPlayer(record, SendEmailCallback(record))
            }
        }

        /**
         * Keeps the record that was sent, so the reply updates that object even if reportRecord
         * has been replaced since.
         */
        private inner class SendEmailCallback(private val requestRecord: ReportRecords.ReportRecord) : FootballApi.ResultCallback<ReportRecords.ReportRecord>() {
            override fun onSuccess(success: Boolean, message: String, record: ReportRecords.ReportRecord?) {
                if (success) {
                    // Only the date is taken from the server's record, and only when one is
                    // returned.
                    if (record != null) requestRecord.updated_date = record.updated_date
                    // The reply may come after the user left this screen: the toast then uses the
                    // view's context, and there is no screen to go back from.
                    Toast.makeText(fab.context, "Email sent successfully.", Toast.LENGTH_SHORT).show()
                    reportFragment?.pendingDownload = true
                    (activity as MainActivity?)?.onBackPressed()
                } else {
                    Toast.makeText(fab.context, message, Toast.LENGTH_SHORT).show()
                }
                // Runs after both outcomes. The email is not checked again here.
                fab.isEnabled = true
            }

            /**
             * A failure shows its message as a toast through the failure branch of onSuccess; tag
             * and errorCode are dropped.
             */
            override fun onFailure(tag: Boolean, message: String, errorCode: Int) = onSuccess(false, message)
        }
    }
}
