/*
 * Turns the shared auth form into PIN entry, with a numeric, centred field without an icon, a
 * sign-in label and a visible relogin link that pops the top fragment. A tap shows a progress
 * dialog and sends the typed text to the login API. The callback closes the dialog first. If the
 * fragment is still added, success goes to UserManager's screen routing and failure shows a toast.
 */
package app.auth.ui

import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Toast
import app.fragment.FragmentHelper
import app.form.AuthFragment
import app.loader.FootballApi
import app.loader.UserManager
import app.util.UiTools
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.view.auth_screen.AuthActivity

class PinLoginFragment : AuthFragment() {
    override fun onStartHook() {}

    override fun onDetach() {
        super.onDetach()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        logoView.visibility = View.GONE
        loginButton.text = getString(R.string.sign_in)
        emailField.hint = getString(R.string.your_pin)
        // TYPE_CLASS_NUMBER makes the keyboard offer digits.
        emailField.inputType = InputType.TYPE_CLASS_NUMBER
        emailField.textAlignment = View.TEXT_ALIGNMENT_CENTER
        emailField.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0)
        reloginText.visibility = View.VISIBLE
        reloginText.setOnClickListener( object : View.OnClickListener {
            override fun onClick(v: View?) {
                FragmentHelper.popTop(activity?.supportFragmentManager)
            }
        })
        loginButton.setOnClickListener (object : View.OnClickListener{
            override fun onClick(v: View) {

                // The text is sent as typed, without trimming or an empty check, so an empty field
                // still triggers a login request.
                val code = emailField.text.toString()

                // show progress dialog
                val dialog = UiTools.getProgressDialog(activity as AuthActivity)
                dialog.show()


                FootballApi.loginApi.login(code, object : FootballApi.ResultCallback<Any>() {
                    override fun onFailure(
                            success: Boolean,
                            message: String,
                            code: Int
                    ) {
                        // The dismiss comes before the isAdded check, so the dialog closes even
                        // when the fragment has already been removed.
                        dialog.dismiss()
                        if ( ! isAdded ) return
                        if (success) {
                            // Because isAdded passed just above, requireActivity finds an attached
                            // activity here.
                            UserManager.routeToScreen(requireActivity())
                        }
                        else {
                            // A 401 code is replaced by a fixed message, while any other code
                            // shows the server's text. For example code 401 toasts "Authentication
                            // failed", and code 500 with message "Server error" toasts "Server
                            // error".
                            val serverMessage =
                                    if (code == 401) {
                                        "Authentication failed"
                                    } else message
                            Toast.makeText(
                                    context,
                                    serverMessage, Toast.LENGTH_SHORT).show()
                        }
                    }
                })
            }
        })
    }
}
