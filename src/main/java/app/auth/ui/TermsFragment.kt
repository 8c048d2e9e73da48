/*
 * Walks a new user through two bundled HTML pages and then an agreement dialog before moving on to
 * EmailStatusFragment. The floating button's handler uses currentUrl as its state. On the first
 * page, a tap loads the second page and sets the title. On the second page, a tap opens a dialog
 * whose continue button is enabled only while the terms box is ticked. Continue requests a consent
 * status update and hands over a ConsentAction that saves both checkbox choices to
 * UserManager.profile and shows the next fragment.
 */
package app.auth.ui

import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import app.ads.rewarded.ConsentAction
import app.ads.rewarded.ConsentInfoCallback
import app.fragment.FragmentHelper
import app.loader.UserManager
import app.profile.form.LegalFragment
import com.google.ads.consent.ConsentInformation
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.view.auth_screen.AuthActivity

class TermsFragment : LegalFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // selectedActivity is read in onViewCreated and inside the dialog, and onCreate runs
        // before onViewCreated, so the cast host is stored before those uses.
        if (activity is AuthActivity) {
            selectedActivity = activity as AuthActivity
        }
    }

    override fun clearViews() {}

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        webView.setBackgroundColor(selectedActivity.getColor(R.color.colorPrimaryLight))
        fab.setOnClickListener{
            // A currentUrl that matches neither asset path makes the tap do nothing.
            when (currentUrl) {
                "file:///android_asset/bootstrap-4.3.1-dist/TOUA.html" -> {
                    webView.loadUrl("file:///android_asset/bootstrap-4.3.1-dist/OPP.html")
                    selectedActivity.title = getString(R.string.privacy_policy)
                    // Updating currentUrl along with the load sends the next tap into the dialog
                    // branch.
                    currentUrl = "file:///android_asset/bootstrap-4.3.1-dist/OPP.html"
                }
                "file:///android_asset/bootstrap-4.3.1-dist/OPP.html" -> {
                    val dialogView = View.inflate(context, R.layout.d_agree_checkbox, null)
                    val cbTerms = dialogView.findViewById<CheckBox>(R.id.cb_terms)
                    val cbOffers = dialogView.findViewById<CheckBox>(R.id.cb_offers)
                    val dialogBuilder = AlertDialog.Builder(selectedActivity)
                        .setTitle(getString(R.string.tc_continue_header_dialog))
                        .setView(dialogView)
                        .setPositiveButton(R.string.tc_continue) { dialogInterface, i ->
                            val act = requireActivity()
                            // The block reads both checkboxes when ConsentAction runs it, not when
                            // continue is pressed, so the profile flags and navigation depend on
                            // that action being invoked.
                            val consentAction = ConsentAction(act) {
                                UserManager.profile.termsPolicyAgree = cbTerms.isChecked
                                UserManager.profile.marketingOptIn = cbOffers.isChecked
                                FragmentHelper.showFragment(selectedActivity, EmailStatusFragment())
                            }
                            // Ask the consent SDK for the current consent status before continuing
                            val consentInformation = ConsentInformation.getInstance(act)
                            Log.d("ConsentManager", "Requesting Consent Info Status:")
                            val publisherIds = arrayOf("pub-0000000000000000")
                            // The action goes to ConsentInfoCallback together with this
                            // ConsentInformation instance instead of running here, so nothing is
                            // saved unless that callback runs it.
                            consentInformation.requestConsentInfoUpdate(
                                publisherIds,
                                ConsentInfoCallback(consentAction, consentInformation, true, act)
                            )
                        }
                    // AlertDialog buttons exist only after show(), so the returned dialog is used
                    // to reach the positive button.
                    val dialog = dialogBuilder.show()
                    // Continue starts disabled and gray, and only the terms box's listener below
                    // can enable it; the offers box never affects it.
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).apply {
                        isEnabled = false
                        // With no context the color step is skipped, but the enabled state is
                        // still set.
                        this@TermsFragment.context?.also { context ->
                            context.resources?.also {
                                dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                                    .setTextColor(it.getColor(R.color.colorLightGray, null))
                            }
                        }
                    }
                    // Ticking enables continue in the dark color; unticking disables it and
                    // restores the gray.
                    cbTerms.setOnCheckedChangeListener { _, isChecked ->
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).apply {
                            isEnabled = isChecked
                            this@TermsFragment.context?.also { context ->
                                context.resources?.also {
                                    if (isChecked) {
                                        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                                            .setTextColor(
                                                it.getColor(R.color.colorPrimaryDark, null)
                                            )
                                    } else {
                                        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                                            .setTextColor(
                                                it.getColor(R.color.colorLightGray, null)
                                            )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
