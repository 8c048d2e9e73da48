/*
 * Inflates the tf_confirm layout, binds its message text and confirm button into fields once the
 * view exists, and calls the overridable releaseViews hook on every onStart. Because onViewCreated
 * always runs before onStart, subclasses can safely fill or wire both views there.
 */
package app.form

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.qualelia.footballsession.goalkeeper.R

open class ConfirmFragment: Fragment() {

    /**
     * Assigned in onViewCreated; reading either field before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var tvMessage: TextView
    lateinit var btnConfirm: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.tf_confirm, container, false)
    }

    override fun onStart() {
        super.onStart()
        releaseViews()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        tvMessage = view.findViewById(R.id.tv_message)
        btnConfirm = view.findViewById(R.id.btn)
    }

    /**
     * Empty by default and runs on each start, including returns from the background, so overrides
     * should tolerate being called repeatedly.
     */
    open fun releaseViews() {

    }
}
