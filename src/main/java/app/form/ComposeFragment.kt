/*
 * Provides an open base fragment that inflates one layout holding an image area, an email area, a
 * text input, a list and a floating action button. It binds these to public lateinit fields in
 * onViewCreated, so subclasses must not touch them before that call or they throw. setFabActive
 * switches the button between enabled with the accent tint and disabled with a grey tint. When the
 * view is destroyed, it calls clearViews, a hook that does nothing here and that subclasses can
 * override.
 */
package app.form

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.qualelia.footballsession.goalkeeper.R

open class ComposeFragment : Fragment() {

    lateinit var fab: FloatingActionButton
    lateinit var llImage: LinearLayout
    lateinit var llEmail: LinearLayout
    lateinit var tvEmailMessage: TextView
    lateinit var input: EditText
    lateinit var ivImage: ImageView
    lateinit var list: RecyclerView

    open fun clearViews() {
    }

    fun setFabActive(activate: Boolean) {
        val color = when (activate) {
            true -> R.color.colorAccent
            else -> R.color.light_grey
        }
        fab.backgroundTintList = ColorStateList.valueOf(
            resources.getColor(color, null)
        )
        // Tint and enabled state always change together, so a grey button never accepts taps.
        fab.isEnabled = activate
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
        return inflater.inflate(R.layout.ft_single_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // LINK VIEWS
        llImage = view.findViewById(R.id.ll_image)
        view.findViewById<TextView>(R.id.tv_image)
        ivImage = view.findViewById(R.id.iv_image)
        llEmail = view.findViewById(R.id.ll_email)
        tvEmailMessage = view.findViewById(R.id.tv_email_message)
        input = view.findViewById(R.id.et_input)
        list = view.findViewById(R.id.rv_listing)
        fab = view.findViewById(R.id.fab)
    }

}
