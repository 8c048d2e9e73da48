/*
 * Shows the progress and outcome of sending a PIN by email. When the view is created it binds the
 * status views into public fields and attaches click listeners to the two links. It then asks the
 * login API to create an email PIN user for the profile's email, and EmailStatusCallback writes to
 * those fields when the reply arrives. The fields must therefore be bound before the request goes
 * out.
 */
package app.auth.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.fragment.FragmentHelper
import app.loader.FootballApi
import app.loader.UserManager
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.view.auth_screen.AuthActivity

class EmailStatusFragment : Fragment() {
    /**
     * These fields are public so that EmailStatusCallback can set them directly, and reading any
     * of them before onViewCreated throws UninitializedPropertyAccessException.
     */
    lateinit var statusMainText: TextView
    lateinit var pinManualLink: TextView
    lateinit var statusSubText: TextView
    lateinit var emailSentIcon: ImageView
    lateinit var emailErrorIcon: ImageView
    lateinit var progressBar: ProgressBar
    lateinit var reloginText: TextView

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.f_auth_status, container, false)
        return view
    }


    override fun onDetach() {
        super.onDetach()
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        statusMainText = view.findViewById(R.id.tv_status_main)
        statusSubText = view.findViewById(R.id.tv_status_sub)
        emailSentIcon = view.findViewById(R.id.iv_email_sent)
        emailErrorIcon = view.findViewById(R.id.iv_email_error)
        pinManualLink = view.findViewById(R.id.tv_pin_manual_link)
        progressBar = view.findViewById(R.id.pb_progress)
        reloginText = view.findViewById(R.id.tv_relogin)

        // The integer given to StatusClickListener selects the action on tap rather than an id of
        // the view.
        pinManualLink.setOnClickListener(StatusClickListener(0, this))
        reloginText.setOnClickListener(StatusClickListener(1, this))


        // The request is sent each time the view is created, so recreating the view sends it
        // again.
        FootballApi.loginApi.createEmailPinUser(
                userEmail = UserManager.profile.email.toString(),
                callback = EmailStatusCallback(this@EmailStatusFragment)
        )

    }
        // index 0 opens the PIN login screen, index 1 pops the top fragment
        private class StatusClickListener (
                private val index: Int,
                val fragment: EmailStatusFragment
        ) : View.OnClickListener {
            override fun onClick(v: View?) {

                // The when has no else branch, so any index other than 0 or 1 makes a tap do
                // nothing.
                when (index) {

                    0 -> {
                        // The cast throws if the activity is not an AuthActivity, including when
                        // the fragment is detached and activity is null.
                        val authActivity = fragment.activity as AuthActivity
                        FragmentHelper.addFragment(authActivity, PinLoginFragment())
                    }
                    1 -> {
                        FragmentHelper.popTop(fragment.activity?.supportFragmentManager)
                    }
                }
            }
        }

}
