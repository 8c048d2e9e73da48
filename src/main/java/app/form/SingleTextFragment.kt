/*
 * Provides an open base fragment that inflates a single-text layout and binds its message TextView
 * to tvMessage in onViewCreated, so subclasses can set text only after that call. When the view is
 * destroyed, it calls clearViews, an empty hook that subclasses may override to reset their views.
 */
package app.form

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.qualelia.footballsession.goalkeeper.R

open class SingleTextFragment : Fragment() {

    lateinit var tvMessage: TextView

    open fun clearViews() {
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // SHOW THE SCREEN
        return inflater.inflate(R.layout.tf_single_text, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // LINK VIEWS
        tvMessage = view.findViewById(R.id.tv_message)
    }

}
