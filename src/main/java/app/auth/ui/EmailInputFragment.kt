/*
 * Handles the email step of sign-in. A tap on the login button hides the keyboard, trims the typed
 * text and checks it against the platform email pattern. If the check fails, the field shows an
 * error. If it passes, the address is written to UserManager's profile and saved to prefs, a
 * progress dialog is shown, and the login API is asked to check the user. The dialog is handed on
 * to UserCheckCallback, since nothing here dismisses it.
 */
package app.auth.ui

import android.os.Bundle
import android.view.View
import app.form.AuthFragment
import app.loader.FootballApi
import app.loader.UserManager
import app.util.UiTools
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.view.auth_screen.AuthActivity

class EmailInputFragment : AuthFragment() {
    override fun onStartHook() {}

    override fun onDetach() {
        super.onDetach()
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        loginButton.setOnClickListener (object : View.OnClickListener {
            override fun onClick(v: View) {

                // close the software keyboard
                UiTools.hideKeyboard(activity)

                val value = emailField.text.toString()
                val email = value.trim()
                val emailIsValid = android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()

                // email is not empty
                if (value.trim().isEmpty()) {
                    emailField.error = getString(R.string.email_required)
                    return
                }

                else if (emailIsValid) {

                    UserManager.apply {

                        // The address is stored and persisted before the network check, so it
                        // remains in prefs whatever the check returns.
                        profile.email = email
                        UserManager.saveToPrefs()
                    }

                    // show progress dialog
                    val dialog = UiTools.getProgressDialog(activity as AuthActivity)
                    dialog.show()


                    FootballApi.loginApi.checkUser(
                            email = email,
                            callback = UserCheckCallback(this@EmailInputFragment, dialog)
                    )

                }

                else
                {
                    emailField.error = getString(R.string.email_required)
                    return

                }

            }
        })
    }
}
