/*
 * Applies the result of the email PIN request to EmailStatusFragment's views. onFailure receives
 * both outcomes and picks a branch by the success flag. Success shows the "sent" texts and icon
 * with the manual PIN link. Failure shows the server message, the error icon and the relogin link.
 */
package app.auth.ui

import android.view.View
import app.loader.FootballApi
import com.qualelia.footballsession.goalkeeper.R

class EmailStatusCallback(
        private val fragment: EmailStatusFragment
) : FootballApi.ResultCallback<Any>() {

    override fun onFailure(success: Boolean, message: String, code: Int) {
        // Stops when the fragment is no longer added, because getString on a detached fragment
        // throws.
        if ( ! fragment.isAdded ) return
        if (success) {
            fragment.statusMainText.text = fragment.getString(R.string.verification_sent_message_1)
            fragment.statusSubText.text = fragment.getString(R.string.verification_sent_message_2)
            // set the email sent icon visible
            fragment.emailSentIcon.visibility = View.VISIBLE
            // Each branch sets all five visibilities, so the screen ends up the same whatever
            // state an earlier reply left it in.
            fragment.emailErrorIcon.visibility = View.INVISIBLE
            fragment.progressBar.visibility = View.INVISIBLE
            fragment.pinManualLink.visibility = View.VISIBLE
            fragment.reloginText.visibility = View.INVISIBLE
        }
        else {
            fragment.statusMainText.text = message
            fragment.statusSubText.text = fragment.getString(R.string.auth_error)
            // set the email error visible
            fragment.emailSentIcon.visibility = View.INVISIBLE
            fragment.emailErrorIcon.visibility = View.VISIBLE
            fragment.progressBar.visibility = View.INVISIBLE
            fragment.pinManualLink.visibility = View.INVISIBLE
            fragment.reloginText.visibility = View.VISIBLE
        }
    }
}
