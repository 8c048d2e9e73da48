/*
 * Collects a club name in the text input inherited from ComposeFragment. clubName is updated on
 * every keystroke, and the floating button is enabled only while the name is non-empty. Pressing
 * the button passes this fragment to the ClubNavigator listener's showFragment. The toolbar title
 * is set both when the view is created and whenever the fragment is shown again after being
 * hidden.
 */
package app.club

import android.os.Bundle
import android.view.View
import app.form.ComposeFragment
import app.widget.SimpleTextWatcher
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.view.MainActivity
import util.text.toEditable

class ClubNameFragment : ComposeFragment() {

    var clubName: String? = null
    /**
     * Optional: while it is null, pressing the button does nothing.
     */
    var listener: ClubNavigator? = null

    override fun onHiddenChanged(hidden: Boolean) {
        if (!hidden) {
            (activity as MainActivity).toolbar.title = getString(R.string.club_name)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as MainActivity).toolbar.title = getString(R.string.club_name)
        llEmail.visibility = View.VISIBLE
        input.hint = getString(R.string.club_name)
        // A clubName set before the view exists is put back into the input, and the button state
        // below is computed from it.
        input.setText(clubName?.toEditable())

        input.addTextChangedListener(object: SimpleTextWatcher() {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                clubName = input.text.toString()

                setFabActive(!(clubName.isNullOrEmpty()))
            }
        })

        fab.setOnClickListener {
            listener?.showFragment(this)
        }

        setFabActive(!(clubName.isNullOrEmpty()))
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * This step has nothing to reset.
     */
    override fun clearViews() {}

}
