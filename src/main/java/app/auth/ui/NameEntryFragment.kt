/*
 * Reuses the AuthFragment form for name entry. The button is relabelled to sign up, the email
 * field becomes a name field with a profile icon, and the logo is hidden. A tap hides the keyboard
 * and trims the input. It then either shows name_required or stores the formatted name on the
 * profile and shows TermsFragment loaded with a page from the app assets.
 */
package app.auth.ui

import android.os.Bundle
import android.view.View
import app.fragment.FragmentHelper
import app.form.AuthFragment
import app.loader.UserManager
import app.util.TextHelper
import app.util.UiTools
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.view.auth_screen.AuthActivity

/**
 * Reached from UserCheckCallback on a failure whose code is not -1. It collects a name before the
 * terms screen.
 */
class NameEntryFragment : AuthFragment() {
    override fun onStartHook() {}

    override fun onDetach() {
        super.onDetach()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        loginButton.text = getString(R.string.sign_up)
        emailField.hint = getString(R.string.your_name)
        // The four arguments are the left, top, right and bottom drawable resource ids, and 0
        // means none, so the profile icon appears only at the right end.
        emailField.setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                R.drawable.ic_profile,
                0
        )
        logoView.visibility = View.GONE

        loginButton.setOnClickListener (object : View.OnClickListener {
            override fun onClick(v: View) {

                // close the software keyboard
                UiTools.hideKeyboard(activity)

                val name = emailField.text.toString().trim()

                // name is not empty
                if (name.isEmpty()) {
                    emailField.error = getString(R.string.name_required)
                    return
                }
                else {
                    // Only the in-memory profile changes here, because no saveToPrefs call follows
                    // as it does in the email step.
                    UserManager.profile.name = TextHelper.formatName(name)
                    // The lazy value is read straight away in the same block, so it builds the
                    // fragment exactly once, just as a plain val would.
                    val termsFragment by lazy {
                        TermsFragment().apply {
                            currentUrl = "file:///android_asset/bootstrap-4.3.1-dist/TOUA.html"
                        }
                    }
                    // The cast throws if the host is not an AuthActivity, including when activity
                    // is null after detaching.
                    val authActivity = activity as AuthActivity
                    FragmentHelper.showFragment(authActivity, termsFragment)
                }

            }
        })
    }
}
