/*
 * Shows a submitted player report in PlayerReportFragment's web view, loading the page from
 * FootballApi.buildUrl(null) when the view is created and again every time the fragment is
 * unhidden. On unhide it also hides any soft keyboard and resets the title. The email action opens
 * PlayerAssignFragment without a record and keeps this fragment hidden behind it, so coming back
 * reloads the page.
 */
package app.report.ui

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import app.fragment.FragmentHelper
import app.loader.FootballApi
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.view.MainActivity

/**
 * Reuses the parent report screen, a web view whose page comes from FootballApi.buildUrl(null).
 */
class SubmittedPlayerReportFragment : PlayerReportFragment() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The options menu is enabled only if this fragment's menu is visible when the view is
        // created.
        setHasOptionsMenu(isMenuVisible)

        (activity as MainActivity).toolbar.setTitle(R.string.review_player_report)

        // onViewCreated runs once per view, so later showings get their title and load from
        // onHiddenChanged.
        webView.loadUrl(FootballApi.buildUrl(null))
    }

    override fun releaseViews() {
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Runs each time the fragment is shown again after being hidden. It closes any open soft
     * keyboard, restores the title and reloads the page.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        if (!hidden) {
            val host = activity as MainActivity

            // This first lookup only decides whether to act: the keyboard is hidden only while an
            // input method is active.
            val inputManager = host.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            if (inputManager?.isActive == true) {
                var view = host.currentFocus
                if (view == null) {
                    // With nothing focused, a new View stands in so there is always a window token
                    // to pass.
                    view = View(host)
                }
                val manager = host.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // 隐藏键盘
                manager.hideSoftInputFromWindow(view.windowToken, 0)
            }

            activity?.setTitle(R.string.review_player_report)
            // The page is reloaded on every unhide, not only the first.
            webView.loadUrl(FootballApi.buildUrl(null))
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.i_email -> {
                val fragment = PlayerAssignFragment()
                fragment.reportRecord = null
                // This fragment is passed to hideFragment so that coming back goes through
                // onHiddenChanged, which reloads the page.
                activity?.let { FragmentHelper.hideFragment(it, fragment, this) }
                true
            }
            R.id.i_clone -> {

                true
            }
            else -> false
        }
    }

    /**
     * report_result_menu supplies the i_email and i_clone items handled above.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.report_result_menu, menu)
    }

}
