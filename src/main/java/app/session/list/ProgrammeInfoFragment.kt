/*
 * Shows a list of Phase items on top of BaseListFragment; once the view exists it sets the main
 * activity's title to the programme-info string and hides the floating action button.
 */
package app.session.list

import android.os.Bundle
import android.view.View
import app.form.BaseListFragment
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.model.Phase
import com.qualelia.footballsession.view.MainActivity

class ProgrammeInfoFragment : BaseListFragment<Phase>() {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity?.let { activity ->
            (activity as MainActivity).title = getString(R.string.programme_info)
            fab.visibility = View.GONE
        }
    }

}
