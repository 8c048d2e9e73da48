/*
 * Routes the sign-in flow after the server's user check. On success it opens the terms screen for
 * a fresh or uninitialized install and the email status screen otherwise. On failure it opens name
 * entry or stays on the email screen. Every screen change replaces the fragment in emailFragment's
 * AuthActivity through FragmentHelper, which adds it to the back stack.
 */
package app.auth.ui

import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import app.fragment.FragmentHelper
import app.loader.FootballApi
import app.loader.UserManager
import com.qualelia.footballsession.view.auth_screen.AuthActivity

/**
 * Handles the reply to checkUser. onFailure is called for both outcomes and branches on
 * success. The progress dialog is dismissed on every path.
 */
class UserCheckCallback(
        private val emailFragment: EmailInputFragment,
        private val dialog: AlertDialog
) : FootballApi.ResultCallback<Any>() {

    override fun onFailure(success: Boolean, message: String, code: Int) {
        if (success) {
            // fresh install ? to terms : to status
            if (UserManager.freshInstall || !UserManager.initialized) {
                // This lazy local is built at its first use, inside the showFragment call just
                // below.
                val termsFragment by lazy {
                    TermsFragment().apply {
                        currentUrl = "file:///android_asset/bootstrap-4.3.1-dist/TOUA.html"
                    }
                }
                // The cast needs the email fragment to be attached to an AuthActivity. A detached
                // fragment gives null here, and the cast throws.
                val authActivity = emailFragment.activity as AuthActivity
                FragmentHelper.showFragment(authActivity, termsFragment)
                // Cleared after the terms screen is shown, so a later success goes to the status
                // screen unless UserManager is still uninitialized.
                UserManager.freshInstall = false
            } else {
                // Reached only when the install is neither fresh nor uninitialized.
                val emailStatusFragment = EmailStatusFragment()
                val authActivity = emailFragment.activity as AuthActivity
                FragmentHelper.showFragment(authActivity, emailStatusFragment)
            }
        } else {
            // A code of -1 keeps the user on the email screen. Any other failure code moves on to
            // name entry. The toast shows in both cases.
            if (code != -1) {
                val authActivity = emailFragment.activity as AuthActivity
                FragmentHelper.showFragment(authActivity, NameEntryFragment())
            }
            Toast.makeText(emailFragment.context, message, Toast.LENGTH_SHORT).show()
        }
        dialog.dismiss()
    }
}
