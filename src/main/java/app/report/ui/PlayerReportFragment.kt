/*
 * Shows the player report as a web page inside the inherited web view, with JavaScript turned on,
 * and sets the toolbar title. The floating action button opens ReportSubmitFragment through
 * FragmentHelper, where the user confirms sending the current report.
 */
package app.report.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.webkit.WebSettings
import app.form.BaseFragment
import app.fragment.FragmentHelper
import app.loader.FootballApi
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.view.MainActivity

open class PlayerReportFragment: BaseFragment() {
    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as MainActivity).toolbar.setTitle(R.string.player_report)

        val webSettings: WebSettings = webView.settings
        webSettings.javaScriptEnabled = true

        // The URL comes from FootballApi.buildUrl with a null argument and is loaded again each
        // time the view is created.
        val url = FootballApi.buildUrl(null)
        webView.loadUrl(url)

        fab.setOnClickListener(View.OnClickListener {
            FragmentHelper.showFragment(activity as MainActivity, ReportSubmitFragment())
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        releaseViews()
    }

    override fun releaseViews() {
    }

}
