/*
 * Shows the shared compose form's email field, with the current email passed through normalize as
 * its starting text. Each edit writes the raw text back into email, so the property always holds
 * what is on screen. The button hands this fragment to listener, and the toolbar title is set
 * again whenever the fragment is shown after being hidden.
 */
package app.club

import android.os.Bundle
import android.view.View
import app.form.ComposeFragment
import app.util.normalize
import app.widget.SimpleTextWatcher
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.view.MainActivity

class EmailFragment : ComposeFragment() {

    var listener: ClubNavigator? = null

    /**
     * Read to fill the field when the view is created, then overwritten on every keystroke.
     */
    var email: String? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val mainActivity = activity as MainActivity
        mainActivity.toolbar.title = getString(R.string.club_email)

        llEmail.visibility = View.VISIBLE
        tvEmailMessage.visibility = View.VISIBLE
        input.hint = getString(R.string.club_email)
        input.setText(email?.normalize())

        input.addTextChangedListener(object : SimpleTextWatcher() {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Stores the text as typed; normalize is applied only to the initial display.
                email = input.text.toString()
            }
        })

        fab.setOnClickListener {
            listener?.showFragment(this)
        }
    }

    /**
     * Restores this screen's toolbar title when it becomes visible again, since the title is
     * shared across fragments.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        if (!hidden) {
            val mainActivity = activity as MainActivity
            mainActivity.toolbar.title = getString(R.string.club_email)
        }
    }
}
