/*
 * Shows the about screen: it inflates a fixed layout, sets the host activity's title, and fills
 * four text views from string resources, two of them formatted with fixed version and build
 * values.
 */
package app.profile.form

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.view.MainActivity

class AboutFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Passing false leaves attaching the view to the fragment manager; the container only
        // supplies layout parameters.
        return inflater.inflate(R.layout.f_drawer_about, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (activity as MainActivity).title = getString(R.string.about)
        val versionView = view.findViewById<TextView>(R.id.tv_version)
        val buildView = view.findViewById<TextView>(R.id.tv_build)
        val nameView = view.findViewById<TextView>(R.id.tv_developer)
        val companyView = view.findViewById<TextView>(R.id.tv_company)

        var versionStr = getString(R.string.version)
        versionStr = String.format(versionStr, "1.04(#15)")
        versionView.text = versionStr

        var buildStr = getString(R.string.build)
        // The build pattern receives the integer 15, so its placeholder must accept an integer,
        // such as %d or %s.
        buildStr = String.format(buildStr, 15)
        buildView.text = buildStr
        nameView.text = getString(R.string.corporate_name)
        companyView.text = getString(R.string.license)
    }

}
