/*
 * Extends BaseListFragment with pull-to-refresh. After the parent's view setup, it enables
 * refreshLayout, registers itself as the refresh listener and sets four spinner colours. onRefresh
 * does nothing here, so subclasses override it to reload. onResume stops any spinner still
 * showing.
 */
package app.form

import android.os.Bundle
import android.view.View
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.qualelia.footballsession.goalkeeper.R

open class SwipeRefreshFragment<T> : BaseListFragment<T>(), SwipeRefreshLayout.OnRefreshListener {

    override fun onRefresh() {
    }

    override fun onResume() {
        super.onResume()
        val parent = requireView()
        parent.findViewById<SwipeRefreshLayout>(R.id.l_refresh).isRefreshing = false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // SWIPE TO REFRESH LAYOUT
        refreshLayout.isEnabled = true
        view.findViewById<SwipeRefreshLayout>(R.id.l_refresh).setOnRefreshListener(this)
        view.findViewById<SwipeRefreshLayout>(R.id.l_refresh).setColorSchemeResources(
            R.color.colorPrimary,
            android.R.color.holo_green_dark,
            android.R.color.holo_orange_dark,
            android.R.color.holo_blue_dark
        )
    }

}
