/*
 * Maps fragment instances to analytics page-name string resources and reports them to Firebase
 * Analytics as the current screen. getPageName is the single lookup and returns -1 for fragments
 * it does not know. trackScreen resolves the name through it and sets the screen on the activity.
 * isFirebaseTestDevice lets both trackScreen and FragmentTrackingCallback return early on Firebase
 * Test Lab devices, so test runs report no screens.
 */
package app.fragment

import android.app.Activity
import android.content.Context
import android.provider.Settings
import android.util.Log
import androidx.fragment.app.Fragment
import app.auth.ui.EmailInputFragment
import app.auth.ui.EmailStatusFragment
import app.auth.ui.NameEntryFragment
import app.auth.ui.PinLoginFragment
import app.auth.ui.TermsFragment
import app.profile.form.AboutFragment
import app.profile.form.DeviceListFragment
import app.profile.form.LegalFragment
import app.profile.form.PdfFragment
import app.profile.form.ProfileEditFragment
import app.profile.form.ResourcesFragment
import app.report.ui.DuplicateReportFragment
import app.report.ui.NewReportFragment
import app.report.ui.PendingReportFragment
import app.report.ui.PlayerAssignFragment
import app.report.ui.PlayerReportFragment
import app.report.ui.ReportDetailFragment
import app.report.ui.ReportFragment
import app.report.ui.ReportListFragment
import app.report.ui.ReportMainFragment
import app.report.ui.ReportPdfFragment
import app.report.ui.ReportQuestionFragment
import app.report.ui.ReportSubmitFragment
import app.report.ui.ReportTypeInfoFragment
import app.report.ui.SelectReportTypeFragment
import app.report.ui.SubmittedPlayerReportFragment
import app.report.ui.SubmittedReportListFragment
import app.report.ui.SubmittedReportPdfFragment
import app.session.list.ProgrammeInfoFragment
import app.session.list.ProgrammeListFragment
import app.session.list.ProgrammeDescriptionsFragment
import app.session.list.DrillListFragment
import app.session.list.PhaseListFragment
import app.session.list.SessionCreateFragment
import app.session.list.SessionDetailFragment
import app.session.list.SessionListFragment
import app.session.list.SessionSearchFragment
import app.subscription.PurchaseDetail
import app.subscription.SubscriptionFragment
import app.drill.detail.DrillDetailFragment
import app.drill.detail.DrillSearchFragment
import app.drill.detail.FavouritesFragment
import app.drill.detail.PracticeFilterFragment
import app.drill.detail.PracticeListFragment
import app.ui.pages.GuidanceFragment
import app.ui.pages.MainPagerFragment
import com.google.firebase.analytics.FirebaseAnalytics
import com.qualelia.footballsession.goalkeeper.R

/**
 * Returns a string resource id for the fragment's analytics page name, or -1 when no branch
 * matches. Branches are tried top to bottom and the first matching is check wins, so a subclass
 * has to stay above its parent class or it reports the parent's name. ProgrammeFilterListFragment
 * is checked before ProgrammeListFragment, so if it extends that class it still gets
 * a_practice_programme_select. Example: a MainPagerFragment gives R.string.a_home, and a plain
 * Fragment falls through to -1.
 */
fun getPageName(fragment: Fragment): Int {
    // app.drill.detail.ProgrammeFilterListFragment (a subclass of the session ProgrammeListFragment)
    // is written in full. DrillListFragment and
    // PracticeListFragment both report a_practice_listing.
    return when (fragment) {
        // Auth Module
        is EmailInputFragment -> R.string.a_auth_signin
        is EmailStatusFragment -> R.string.a_auth_status
        is TermsFragment -> R.string.a_auth_terms
        is NameEntryFragment -> R.string.a_auth_signup
        is PinLoginFragment -> R.string.a_auth_pin
        // Home Module
        is MainPagerFragment -> R.string.a_home
        // Report Module
        is ReportMainFragment -> R.string.a_report_main
        is PendingReportFragment -> R.string.a_pending_report
        is SubmittedReportListFragment -> R.string.a_submitted_report
        is SubmittedPlayerReportFragment -> R.string.a_submitted_report_view
        is SubmittedReportPdfFragment -> R.string.a_submitted_report_pdf
        is DuplicateReportFragment -> R.string.a_report_clone
        is PlayerAssignFragment -> R.string.a_report_player_assign
        is NewReportFragment -> R.string.a_new_report
        is SelectReportTypeFragment -> R.string.a_report_type_select
        is ReportTypeInfoFragment -> R.string.a_report_type_help
        is ReportDetailFragment -> R.string.a_report_status
        is ReportQuestionFragment -> R.string.a_question_listing
        is ReportFragment -> R.string.a_report_loading
        is PlayerReportFragment -> R.string.a_report_view
        is ReportPdfFragment -> R.string.a_report_pdf
        is ReportSubmitFragment -> R.string.a_report_confirm
        is ReportListFragment -> R.string.a_report_search
        // Profile Module
        is ProfileEditFragment -> R.string.a_profile
        is ResourcesFragment -> R.string.a_resources
        is PdfFragment -> R.string.a_resources_pdf
        is LegalFragment -> R.string.a_terms
        is AboutFragment -> R.string.a_about
        is DeviceListFragment -> R.string.a_device
        // Subscription Module
        is SubscriptionFragment -> R.string.a_subscription_main
        is PurchaseDetail -> R.string.a_subscription_detail
         // Guide
        is GuidanceFragment -> R.string.a_guidance_main
        // Session Module
        is SessionListFragment -> R.string.a_session_main
        is app.drill.detail.ProgrammeFilterListFragment -> R.string.a_practice_programme_select
        is ProgrammeListFragment -> R.string.a_programme_select
        is ProgrammeDescriptionsFragment -> R.string.a_programme_info
        is SessionCreateFragment -> R.string.a_new_session
        is SessionDetailFragment -> R.string.a_session_detail
        is PhaseListFragment -> R.string.a_session_filter
        is ProgrammeInfoFragment -> R.string.a_session_phase_info
        is DrillListFragment -> R.string.a_practice_listing
        is SessionSearchFragment -> R.string.a_session_search
        // Practice Module
        is DrillDetailFragment -> R.string.a_practice_detail
        is FavouritesFragment -> R.string.a_practice_main
        is PracticeFilterFragment -> R.string.a_practice_filter
        is PracticeListFragment -> R.string.a_practice_listing
        is DrillSearchFragment -> R.string.a_practice_search
        else -> -1
    }
}

/**
 * Returns true only when the system setting firebase.test.lab is exactly the string true. When the
 * setting is absent, getString returns null, and null compares unequal to the string, so the
 * result is false. The result is logged on every call, which includes every tracked resume.
 */
fun isFirebaseTestDevice(context: Context): Boolean{
    // Firebase Test Lab sets this system setting on its test devices.
    val testLabSetting = Settings.System.getString(context.contentResolver, "firebase.test.lab");
    Log.d("isFirebaseTestDevice", ("true" == testLabSetting).toString())
    return "true" == testLabSetting;
}

/**
 * Reports a fragment as the current analytics screen. Both guards return before any Firebase call,
 * so test devices and unnamed fragments are never reported. FragmentTrackingCallback runs the same
 * guards before calling this.
 */
fun trackScreen(activity: Activity, fragment: Fragment){
    if(isFirebaseTestDevice(activity)) return
    // -1 is getPageName's no-match value and is not a resource id, so this check keeps getString
    // from throwing Resources.NotFoundException.
    if (getPageName(fragment) != -1) {
        Log.d("ANALYTIC-byFragment", activity.getString(getPageName(fragment)))
        // Reports the resolved page name as the screen name and the fragment's fully qualified
        // class name as the screen class. For MainPagerFragment, the name is the text of
        // R.string.a_home.
        FirebaseAnalytics.getInstance(activity).setCurrentScreen(activity, activity.getString(getPageName(fragment)), fragment.javaClass.name)
    }
}
