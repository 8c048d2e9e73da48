/*
 * Shows a legal page in the fragment's web view and keeps the activity title in step with it. The
 * first page comes from currentUrl, which must be set before the view is created. The web client
 * then writes each started page back into currentUrl. The client handles every link click itself:
 * the privacy page and any other non-mailto link load in the same view with the title changed to
 * match, and mailto links become an email send intent.
 */
package app.profile.form

import android.content.Intent
import android.graphics.Bitmap
import android.net.MailTo
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.FragmentActivity
import app.form.BaseFragment
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.view.MainActivity

open class LegalFragment: BaseFragment() {
    /**
     * Assigned in onCreate only when the host is MainActivity. Every other method here reads it,
     * so the fragment depends on that host.
     */
    lateinit var selectedActivity: FragmentActivity
    var currentUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (activity is MainActivity)
            selectedActivity = activity as MainActivity
    }

    override fun onDestroyView() {
        super.onDestroyView()
        selectedActivity.setTitle("")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        fab.setOnClickListener { selectedActivity.onBackPressed() }
        fab.setImageResource(R.drawable.ic_check)
        // Only the exact OPP.html asset URL gives the privacy policy title. Any other value, null
        // included, gives terms and conditions.
        selectedActivity.setTitle(getString(
            if (currentUrl == "file:///android_asset/bootstrap-4.3.1-dist/OPP.html") R.string.privacy_policy else R.string.terms_and_condition))

        webView.setBackgroundColor(selectedActivity.getColor(R.color.colorPrimaryLight))
        webView.loadUrl(currentUrl)
        webView.webViewClient = LegalWebViewClient()
    }

    inner class LegalWebViewClient: WebViewClient() {
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            // Storing each started page keeps currentUrl in line with navigation inside the view.
            currentUrl = url
        }

        /**
         * Returns true for every URL, so the WebView never loads a link on its own. This method
         * either loads the link with view.loadUrl or hands it to an email app.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            if (url == "file:///android_asset/bootstrap-4.3.1-dist/OPP.html") {
                selectedActivity.setTitle(getString(R.string.privacy_policy))
                view.loadUrl(url)
            }
            else if (url.startsWith("mailto:")) {
                val mailTo: MailTo = MailTo.parse(url)

                var emailAddress = mailTo.to
                var subject = mailTo.subject
                var body = mailTo.body
                var cc = mailTo.cc
                // Absent mailto fields become empty strings. The addresses are wrapped in arrays
                // because EXTRA_EMAIL and EXTRA_CC take String arrays.
                val to = if (emailAddress != null) emailAddress else ""
                subject = if (subject != null) subject else ""
                body = if (body != null) body else ""
                cc = if (cc != null) cc else ""

                val email = Intent(Intent.ACTION_SEND)
                email.putExtra(Intent.EXTRA_EMAIL, arrayOf(to))
                email.putExtra(Intent.EXTRA_TEXT, body)
                email.putExtra(Intent.EXTRA_SUBJECT, subject)
                email.putExtra(Intent.EXTRA_CC, arrayOf(cc))

                email.type = "message/rfc822"
                selectedActivity.startActivity(email)
                // The current page is reloaded once the mail intent has been started.
                view.reload()
            } else {
                selectedActivity.setTitle(getString(R.string.terms_and_condition))
                view.loadUrl(url)
            }
            return true
        }
    }
}
