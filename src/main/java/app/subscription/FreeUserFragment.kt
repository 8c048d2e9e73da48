/*
 * Shows the free-user message in the text view that SingleTextFragment provides, once the view
 * exists.
 */
package app.subscription

import android.os.Bundle
import android.view.View
import app.form.SingleTextFragment
import com.qualelia.footballsession.goalkeeper.R

class FreeUserFragment : SingleTextFragment() {
    override fun clearViews() {}
    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tvMessage.text = getString(R.string.free_user_main)
    }
}
