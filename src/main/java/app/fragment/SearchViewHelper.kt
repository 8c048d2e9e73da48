/*
 * Moves the toolbar SearchView between two modes. In one, a visible icon opens a bound fragment
 * through FragmentHelper when clicked. In the other, an expanded box feeds queries to a listener
 * while the toolbar title is hidden. enableSearch and reset switch between the modes, and the
 * one-line methods only forward to them or to bindSearchClick. reset does not restore the click
 * listener that enableSearch removed, so bindSearchClick must be called again before the icon
 * opens the fragment.
 */
package app.fragment

import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import com.qualelia.footballsession.view.MainActivity

/**
 * The search box in MainActivity's toolbar. Shown iconified, a click opens the bound search
 * fragment; a search fragment then takes the queries and the search box the title's place.
 */
class SearchViewHelper(val activity: MainActivity, val searchView: SearchView) {
    val titleView: View
        get() = activity.toolbar.titleView

    /**
     * Without a fragment only visibility changes, and any click listener bound earlier stays.
     */
    fun setSearchVisible(visible: Boolean, fragment: Fragment? = null) {
        searchView.visibility = if (visible) View.VISIBLE else View.GONE
        fragment?.let { bindSearchClick(it) }
    }

    /** Shows the search icon; a click on it opens fragment. */
    fun bindSearchClick(fragment: Fragment) {
        searchView.visibility = View.VISIBLE
        searchView.setOnSearchClickListener(SearchClickListener(this, fragment))
    }

    fun addListener(fragment: Fragment) = bindSearchClick(fragment)

    fun setEnabled(enabled: Boolean) = setSearchVisible(enabled)

    /** Opens the search box in place of the title, its queries going to listener. */
    fun enableSearch(listener: SearchView.OnQueryTextListener) {
        // The click listener is removed first, because expanding the box below would otherwise
        // fire it and open the fragment again.
        searchView.setOnSearchClickListener(null)
        searchView.setOnQueryTextListener(listener)
        searchView.visibility = View.VISIBLE
        searchView.isIconified = false
        titleView.visibility = View.GONE
    }

    fun attach(listener: SearchView.OnQueryTextListener) = enableSearch(listener)

    fun setOnQueryTextListener(listener: SearchView.OnQueryTextListener) = enableSearch(listener)

    fun detach() = reset()

    /** Empties and closes the search box, the title back in its place. */
    fun reset() {
        // The listener goes first so that clearing the query does not send empty text to the old
        // listener.
        searchView.setOnQueryTextListener(null)
        searchView.setQuery("", false)
        searchView.isIconified = true
        titleView.visibility = View.VISIBLE
    }

    class SearchClickListener(private val helper: SearchViewHelper, private val fragment: Fragment) : View.OnClickListener {
        override fun onClick(v: View) {
            FragmentHelper.showFragment(helper.activity, fragment)
        }
    }
}
