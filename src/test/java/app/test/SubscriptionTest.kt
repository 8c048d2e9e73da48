/*
 * Robolectric tests driving MainActivity through its subscription screens, the rewarded-ad gate
 * and ad consent, with the stub billing client, ad and consent classes and ServerStandIn
 * answering. Each test seeds purchases with buy() before open(), which signs in, builds the
 * activity and waits for PurchaseManager.currentSubscription. drawer() then switches screens, and
 * idle() drains the main looper, where the stubs post their callbacks, before running pending
 * fragment transactions. rows(), row(), text() and texts() read the fragment on top, and checks()
 * packs drill, report and resource unlocks plus the purchase gate into one string. Tier state
 * carries across the steps of a test, so the order of steps matters.
 */
package app.test

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.ads.rewarded.PurchaseManager
import app.form.NoteAdapter
import app.loader.FootballDataStore
import app.loader.ResourceManager
import app.loader.UserManager
import app.profile.form.ResourcesFragment
import app.subscription.FreeUserFragment
import app.subscription.PurchaseDetail
import app.subscription.SubscriptionFragment
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.android.gms.ads.rewarded.RewardedAd
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.model.ReportType
import com.qualelia.footballsession.view.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.ServerStandIn
import java.io.File

/** Plans, subscribing, purchases on resume, the rewarded-ad gate, ad consent, and each paid/free check per tier. */
class SubscriptionTest : AppTest() {
    private val email = "coach@example.com"
    /**
     * Both must equal productId values in the stub BillingClient plans, which filter SKU details
     * and purchases by them.
     */
    private val optimum = "subs_optimum_yearly"
    private val comprehensive = "subs_comprehensive_yearly"
    private lateinit var app: ActivityController<MainActivity>
    /**
     * A getter, so main follows app when the free-package test builds a second activity.
     */
    private val main get() = app.get()

    /** Opens the home screen signed in and waits until the purchases query has set the tier. */
    private fun open(freePackage: String = "") {
        signIn(email, freePackage)
        app = Robolectric.buildActivity(MainActivity::class.java, Intent()).setup()
        // The stub billing client answers through main-looper posts, so the tier may still be
        // unset when setup() returns.
        waitFor("the purchases query") { PurchaseManager.currentSubscription != null }
    }

    private fun drawer(item: Int) {
        // Calls the selection handler directly, so the drawer never has to open.
        main.drawerHelper.onNavigationItemSelected(main.navigationView.menu.findItem(item))
        idle()
    }

    private fun idle() {
        // Posted messages run first, since stub callbacks and the app's answers to them may queue
        // fragment transactions.
        shadowOf(Looper.getMainLooper()).idle()
        main.supportFragmentManager.executePendingTransactions()
    }

    private fun top(): Fragment? = main.supportFragmentManager.findFragmentById(R.id.fragment_container)

    /** The list rows of the screen on top, laid out as on a 360x640dp screen. */
    private fun rows(): List<View> {
        val list = top()!!.requireView().findViewById<RecyclerView>(R.id.list)
        // RecyclerView creates child views only during layout, so it is measured and laid out
        // here.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 720, 1280)
        // Rows below the 1280 px height are not created, so they are not returned.
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * single throws when no row, or more than one row, has this title.
     */
    private fun row(title: String) = rows().single { text(it, R.id.tv_title) == title }
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    /**
     * Every leaf is joined by a space and non-text views add empty strings, so tests match the
     * result with contains.
     */
    private fun texts(v: View): String =
        if (v is ViewGroup) (0 until v.childCount).joinToString(" ") { texts(v.getChildAt(it)) } else (v as? TextView)?.text?.toString().orEmpty()

    /**
     * Throws before any dialog has been shown; a dismissed dialog stays the latest one until
     * another appears.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * The stub store sells exactly two plans, so a count of 2 means the SKU details have arrived.
     */
    private fun shownPlans() = waitFor("the plans") { ((top() as? SubscriptionFragment)?.adapter?.itemCount ?: 0) == 2 }

    @Test
    fun plansListTextsPricesHeldPlanRefreshAndDowngradeDialog() {
        buy(optimum)
        open()
        drawer(R.id.navigation_purchase)
        shownPlans()
        // The held plan's price cell shows SUBSCRIBED and its end date, upper-cased like the
        // expected text.
        val end = PurchaseManager.currentSubscription!!.getEndDateInString().uppercase()
        assertEquals("Every drill and every report type.", text(row("Optimum"), R.id.tv_content))
        assertEquals("SUBSCRIBED $end", text(row("Optimum"), R.id.tv_price))
        assertEquals("£9.99 / year", text(row("Comprehensive"), R.id.tv_price))

        val fragment = top() as SubscriptionFragment
        // onRefresh is called directly, so the flag a swipe would set is set by hand; the fragment
        // clears it when the reload is done.
        fragment.refreshLayout.isRefreshing = true
        fragment.onRefresh()
        waitFor("the refreshed plans") { !fragment.refreshLayout.isRefreshing }
        assertEquals(2, rows().size)

        // Comprehensive is below the held Optimum, so tapping it shows the downgrade dialog and
        // the plans stay on top.
        row("Comprehensive").performClick()
        idle()
        assertTrue(texts(dialog().window!!.decorView).contains("Downgrade not possible"))
        assertTrue(texts(dialog().window!!.decorView).contains("ends ${PurchaseManager.currentSubscription!!.getEndDateInString()}"))
        assertTrue(top() is SubscriptionFragment)
    }

    @Test
    fun subscribeEndsCancelledWithoutPurchaseThanksWithOneThenManages() {
        open()
        drawer(R.id.navigation_purchase)
        shownPlans()
        row("Optimum").performClick()
        idle()
        val button = top()!!.requireView().findViewById<Button>(R.id.btn_purchase)
        assertEquals("Subscribe", button.text.toString())
        assertEquals("£29.99 / year", top()!!.requireView().findViewById<TextView>(R.id.tv_price).text.toString())

        // With no held purchase the stub flow answers USER_CANCELED, so no dialog appears and the
        // tier stays Comprehensive.
        button.performClick()
        idle()
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(comprehensive, PurchaseManager.currentSubscription?.sku)

        // Now the same button gets the purchase back, as the dialog and the PUT show.
        buy(optimum)
        button.performClick()
        waitFor("the thank-you dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(texts(dialog().window!!.decorView).contains("You are subscribed!"))
        waitFor("the subscription PUT") { ServerStandIn.subscriptionOf(email)?.get("sku") == optimum }

        // Optimum is now held, so its detail button reads Manage and opens the Play subscriptions
        // page.
        dialog().dismiss()
        main.onBackPressed()
        shownPlans()
        row("Optimum").performClick()
        idle()
        val manage = top()!!.requireView().findViewById<Button>(R.id.btn_purchase)
        assertEquals("Manage", manage.text.toString())
        manage.performClick()
        assertEquals("https://play.google.com/store/account/subscriptions?package=${main.packageName}",
            shadowOf(main).nextStartedActivity.data.toString())
    }

    @Test
    fun purchasesOnResumeReachTheServerAndSetTheTier() {
        buy(comprehensive)
        buy(optimum)
        open()
        waitFor("the subscription PUT") { ServerStandIn.subscriptionOf(email) != null }
        assertEquals(optimum, ServerStandIn.subscriptionOf(email)!!["sku"])
        assertEquals("tok-$optimum", ServerStandIn.subscriptionOf(email)!!["purchase_token"])
        assertTrue(FootballDataStore.drills.values.all { PurchaseManager.isDrillUnlocked(it) })

        // Emptying the store and resuming makes the app DELETE the server subscription and fall
        // back to Comprehensive, which leaves a drill locked.
        BillingClient.heldPurchases.clear()
        app.pause().resume()
        waitFor("the subscription DELETE") { ServerStandIn.subscriptionOf(email) == null }
        assertEquals(comprehensive, PurchaseManager.currentSubscription?.sku)
        assertFalse(FootballDataStore.drills.values.all { PurchaseManager.isDrillUnlocked(it) })
    }

    @Test
    fun freePackageUserSkipsTheStoreAndSeesTheFreeNotice() {
        open(freePackage = optimum)
        waitFor("the free package from the server") { PurchaseManager.currentSubscription?.sku == optimum }
        // The rebuilt activity starts with the free package already known and creates no billing
        // client.
        app.pause().stop().destroy()
        app = Robolectric.buildActivity(MainActivity::class.java, Intent()).setup()
        idle()
        assertNull(main.billingManager.billingClient)
        drawer(R.id.navigation_purchase)
        assertTrue(top() is FreeUserFragment)
        assertEquals(main.getString(R.string.free_user_main), top()!!.requireView().findViewById<TextView>(R.id.tv_message).text.toString())
    }

    /** Opens the resources from the drawer and taps the free warm-up guide: the gated PDF. */
    private fun tapFreeResource() {
        // Skips the drawer when the list is already on top.
        if (top() !is ResourcesFragment) drawer(R.id.navigation_resources)
        waitFor("the resources") { ((top() as? ResourcesFragment)?.adapter?.itemCount ?: 0) > 0 }
        row("Warm-up guide").performClick()
        idle()
    }

    @Test
    fun rewardedAdDialogSubscribeBackAndFailedLoad() {
        open()
        tapFreeResource()
        assertTrue(texts(dialog().window!!.decorView).contains("Watch a video"))
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        idle()
        assertFalse(dialog().isShowing)
        assertTrue(top() is ResourcesFragment)

        tapFreeResource()
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(top() is SubscriptionFragment)

        main.onBackPressed()
        idle()
        // The next rewarded load fails with code 2; the positive button then ends in the
        // connectivity toast.
        RewardedAd.failNextLoad = 2
        tapFreeResource()
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the load error") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Please ensure you have network connectivity.", ShadowToast.getTextOfLatestToast())
        app.pause().resume()
        idle()
        assertTrue(top() is ResourcesFragment)
    }

    @Test
    fun adConsentFromTheDrawerStoresTheChoice() {
        open()
        assertTrue(main.navigationView.menu.findItem(R.id.navigation_ads).isVisible)
        drawer(R.id.navigation_ads)
        waitFor("the consent form") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        // Item 1 is the second option the stub form lists; the stored status shows it is the
        // non-personalised one.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(main).consentStatus)
    }

    /** Drills community/advanced/server-unlocked, reports initial/comprehensive/optimum, resources free/comprehensive/none, then the gate. */
    private fun checks(): String {
        val drills = listOf(1, 9, 3).map { FootballDataStore.drills[it]!! }
        val reports = listOf(ReportType.CODE_INITIAL, ReportType.CODE_COMPREHENSIVE, ReportType.CODE_OPTIMUM).map { c -> ReportType().apply { code = c } }
        val resources = listOf(1, 2, 3).map { ResourceManager.resources[it]!! }
        var atOnce = false
        // Gate: the callback run at once with false gives open, a dialog on screen gives ad, and
        // neither gives nothing.
        PurchaseManager.purchase(main, "ad-unit") { atOnce = !it }
        val gate = if (atOnce) "open" else if (ShadowDialog.getLatestDialog()?.isShowing == true) "ad" else "nothing"
        // Dismissed so that the next call sees a showing dialog only if it opened one.
        ShadowDialog.getLatestDialog()?.dismiss()
        fun marks(list: List<Boolean>) = list.joinToString("") { if (it) "+" else "-" }
        // Example: "+-+ ++- ++- ad" means drills 1 and 3 open and 9 locked, two reports open,
        // resources 1 and 2 open, and the ad dialog shown.
        return listOf(marks(drills.map(PurchaseManager::isDrillUnlocked)), marks(reports.map(PurchaseManager::isReportUnlocked)),
            marks(resources.map(PurchaseManager::isResourceUnlocked)), gate).joinToString(" ")
    }

    @Test
    fun eachCheckPerTier() {
        open()
        // Loads the stub server's resource file directly, so resources 1 to 3 exist.
        ResourceManager.onDownloaded(File("stubs/server/res_gk_en_v001.json").readText())
        // The listener lets the test set the tier without a billing flow.
        val store = PurchaseManager.purchaseListener
        fun purchase(sku: String) = Purchase("""{"productId":"$sku","purchaseTime":${System.currentTimeMillis()},"autoRenewing":true}""", "")

        // With no tier, only drill 3, the initial and comprehensive reports and resource 1 are
        // open.
        PurchaseManager.currentSubscription = null
        assertEquals("free", "--+ ++- +-- ad", checks())
        // An empty purchase list sets the baseline tier, which adds drill 1 and resource 2.
        store.onPurchasesUpdated(emptyList())
        assertEquals("baseline", "+-+ ++- ++- ad", checks())
        store.onPurchasesUpdated(listOf(purchase(optimum)))
        assertEquals("paid", "+++ +++ +++ open", checks())
        // With the tier cleared, an Optimum free package in the profile unlocks everything, as
        // buying it does.
        PurchaseManager.currentSubscription = null
        UserManager.profile.free_user_package = optimum
        PurchaseManager.ensureFreeUserSubscription()
        assertEquals("free package", "+++ +++ +++ open", checks())

        // a row locked for the baseline plan opens that plan
        PurchaseManager.currentSubscription = null
        // Bare views are enough: only the first is clicked, once bindSubscribeButton has set its
        // listener.
        val button = View(main)
        PurchaseManager.bindSubscribeButton(main, button, View(main), true, false, 0, object : NoteAdapter.ItemClickListener {
            override fun onItemClick(v: View, position: Int) {}
        })
        button.performClick()
        waitFor("the plan") { top() is PurchaseDetail }
        assertEquals(comprehensive, PurchaseManager.productDetails.sku)
    }
}
