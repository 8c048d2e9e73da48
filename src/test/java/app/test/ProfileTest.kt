/*
 * Drives the account screens reached from the home screen's drawer under Robolectric: profile
 * editing, legal pages, about, signed-in devices and downloadable resources. home() opens the
 * activity through openHome and keeps the session token. get() reuses that token to call the
 * server as another client of the same user, both to arrange server state and to check what the
 * app sent. drawer() fires a navigation item and waits for a back-stack entry, and top() takes the
 * last visible fragment. Every helper therefore treats the newest visible fragment as the screen
 * under test, and asynchronous loads are awaited with waitFor before rows are read.
 */
package app.test

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.ads.rewarded.PurchaseManager
import app.form.NoteEditorFragment
import app.loader.ResourceManager
import app.loader.UserManager
import app.profile.form.AboutFragment
import app.profile.form.DeviceListFragment
import app.profile.form.LegalFragment
import app.profile.form.PdfFragment
import app.profile.form.ProfileEditFragment
import app.profile.form.ResourcesFragment
import app.subscription.PurchaseDetail
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.model.Profile
import com.qualelia.footballsession.view.App
import com.qualelia.footballsession.view.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.ServerStandIn
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URLEncoder

/** Profile and account screens, opened from the drawer of the home screen. */
class ProfileTest : AppTest() {
    /**
     * Replaced in editProfileSavesToServerAndDisk when the activity is rebuilt to check state
     * after a restart.
     */
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * Set only by home(); get() throws until home() has run.
     */
    private lateinit var token: String

    private fun home(freePackage: String = ""): MainActivity {
        controller = openHome(freePackage)
        token = UserManager.token!!
        return controller.get()
    }

    /**
     * Runs the drawer item's action as a tap would, then waits until the back stack holds at least
     * one entry.
     */
    private fun drawer(main: MainActivity, item: Int): Fragment {
        main.navigationView.menu.performIdentifierAction(item, 0)
        waitFor("the drawer's screen") { main.supportFragmentManager.backStackEntryCount > 0 }
        return top(main)
    }

    /**
     * The last visible fragment in the manager's list; last() throws if none is visible.
     */
    private fun top(main: MainActivity) = main.supportFragmentManager.fragments.last { it.isVisible }

    /** A call to the stand-in as another client of this user would make it. */
    private fun get(path: String, method: String = "GET", form: String? = null): ByteArray {
        // Sends the request with this user's token and reads the whole response body, closing the
        // stream after.
        return call(path, token, method, form).inputStream.use { it.readBytes() }
    }

    /** Signs the user in on another device with a PIN, as that device would. */
    private fun otherDevice(appId: String, title: String) {
        get("/api/rv2/login/", "POST", "email=coach%40example.com")
        get("/api/rv2/login/?pin=${ServerStandIn.pinFor("coach@example.com")}&app_id=$appId&device=${URLEncoder.encode(title, "UTF-8")}")
    }

    /**
     * Covers every adapter position, not only the rows already bound, by going through row() for
     * each index.
     */
    private fun titles(list: RecyclerView) = (0 until list.adapter!!.itemCount).map { row(list, it).findViewById<TextView>(R.id.tv_title).text.toString() }

    /**
     * Clicks a button of the newest dialog; the cast fails if that dialog is not an AlertDialog.
     */
    private fun dialogButton(which: Int) = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()

    private fun resources(main: MainActivity): ResourcesFragment {
        val list = drawer(main, R.id.navigation_resources) as ResourcesFragment
        // A missing adapter counts as zero rows, so the wait continues until one exists and has
        // items.
        waitFor("the resources") { (list.adapter?.itemCount ?: 0) > 0 }
        return list
    }

    private fun pdfShown(main: MainActivity): PdfFragment {
        waitFor("the PDF screen") { top(main) is PdfFragment }
        val pdf = top(main) as PdfFragment
        // Done only when a file is set on the PDF view and the progress dialog has closed.
        waitFor("the PDF") { pdf.pdfView.file != null && !pdf.progressDialog.dialog.isShowing }
        return pdf
    }

    private fun profileForm(main: MainActivity): ProfileEditFragment {
        val form = drawer(main, R.id.navigation_profile) as ProfileEditFragment
        // Reading editMenuItem fails until the form's menu is built, so runCatching turns that
        // read into the wait condition.
        waitFor("the profile menu") { runCatching { form.editMenuItem }.isSuccess }
        return form
    }

    @Test
    fun editProfileSavesToServerAndDisk() {
        val main = home()
        val form = profileForm(main)
        // Before editing, the name field is disabled.
        assertFalse(row(form.recycler, 2).findViewById<EditText>(R.id.et_value).isEnabled)
        form.editMenuItem.actionView!!.performClick()
        assertTrue(form.finishedMenuItem.isVisible)

        // photo: a large picture picked through the system picker, scaled down by BitmapLoader
        val big = Bitmap.createBitmap(2048, 1536, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF336699.toInt()) }
        // A 2048x1536 picture encoded as PNG. The uploaded photo is later expected to be 1024
        // pixels wide, half the width of this one.
        val bytes = ByteArrayOutputStream().also { big.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val uri = Uri.parse("content://media/external/images/1")
        // Serves the PNG bytes whenever the content resolver opens this uri.
        shadowOf(main.contentResolver).registerInputStreamSupplier(uri) { bytes.inputStream() }
        row(form.recycler, 0).performClick()
        // The photo row starts a chooser for a result; answering RESULT_OK with the uri completes
        // the pick without a real picker.
        val pick = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.action)
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))

        // Rows 2, 4 and 5 hold name, club and telephone, which the later server checks read back.
        row(form.recycler, 2).findViewById<EditText>(R.id.et_value).setText("Alex Keeper")
        row(form.recycler, 4).findViewById<EditText>(R.id.et_value).setText("Town FC")
        row(form.recycler, 5).findViewById<EditText>(R.id.et_value).setText("01234 567890")
        row(form.recycler, 3).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            // DatePicker months start at 0, so 4 is May, which matches the "May 12, 1990" prefix
            // the server returns.
            updateDate(1990, 4, 12)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // qualification goes through the note editor and back
        row(form.recycler, 6).performClick()
        waitFor("the note editor") { top(main) is NoteEditorFragment }
        top(main).requireView().findViewById<EditText>(R.id.et_note).setText("UEFA B goalkeeping")
        top(main).requireView().findViewById<View>(R.id.fab).performClick()
        waitFor("back on the form") { top(main) === form }
        assertEquals("UEFA B goalkeeping", row(form.recycler, 6).findViewById<TextView>(R.id.tv_value).text.toString())

        form.finishedMenuItem.actionView!!.performClick()
        // Saving shows a progress dialog that stays up until the profile file is written, then
        // closes and ends editing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        waitFor("the saved profile") { File(main.filesDir, "profile_coach@example.com.json").exists() }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(form.editMenuItem.isVisible)
        screenshot(main, "profile-saved")

        // Reads the profile back from the server as another client would, to check the fields the
        // app uploaded.
        val server = JsonParser.parseString(String(get("/api/rv2/gk_profile/"))).asJsonObject.getAsJsonObject("profile")
        assertEquals("Alex Keeper", server["name"].asString)
        assertEquals("Town FC", server["main_club"].asString)
        assertEquals("01234 567890", server["telephone"].asString)
        assertEquals("UEFA B goalkeeping", server["qualification"].asString)
        assertTrue(server["dob"].asString.startsWith("May 12, 1990"))
        val photo = get(server["photo_url"].asString)
        // The stored photo decodes 1024 wide, confirming the picked image was scaled before
        // upload.
        assertEquals(1024, BitmapFactory.decodeByteArray(photo, 0, photo.size).width)
        val saved = Gson().fromJson(File(main.filesDir, "profile_coach@example.com.json").readText(), Profile::class.java)
        assertEquals("Alex Keeper", saved.name)
        assertEquals(server["photo_url"].asString, saved.photo_url)

        // after a restart the form shows the saved photo from the server, not the placeholder
        controller.pause().stop().destroy()
        // A fresh activity must load the photo from the saved profile, not show the placeholder.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val photoView = row(profileForm(controller.get()).recycler, 0).findViewById<ImageView>(R.id.iv_photo)
        waitFor("the saved photo") { (photoView.drawable as? BitmapDrawable)?.bitmap?.width == 1024 }
    }

    @Test
    fun aFailedSaveEndsEditingWithTheStoredProfile() {
        // A stored profile on disk gives the form a known name to fall back to.
        File(App.appContext!!.filesDir, "profile_coach@example.com.json").writeText("""{"email":"coach@example.com","name":"Sam Stored"}""")
        val main = home()
        val form = profileForm(main)
        form.editMenuItem.actionView!!.performClick()
        row(form.recycler, 2).findViewById<EditText>(R.id.et_value).setText("Not Saved")
        ServerStandIn.reset() // the server no longer knows this sign-in: the PUT gets 401
        form.finishedMenuItem.actionView!!.performClick()
        // The progress dialog closing marks the end of the failed save.
        waitFor("the failure") { !ShadowDialog.getLatestDialog().isShowing }
        assertTrue(form.editMenuItem.isVisible)
        // The unsaved edit is discarded: the name shows the stored value again and the field is
        // disabled.
        assertEquals("Sam Stored", row(form.recycler, 2).findViewById<EditText>(R.id.et_value).text.toString())
        assertFalse(row(form.recycler, 2).findViewById<EditText>(R.id.et_value).isEnabled)
    }

    @Test
    fun termsPrivacyAndAbout() {
        val main = home()
        val terms = drawer(main, R.id.navigation_terms_and_condition) as LegalFragment
        assertEquals("Terms and conditions", main.title)
        assertEquals("file:///android_asset/bootstrap-4.3.1-dist/TOUA.html", shadowOf(terms.webView).lastLoadedUrl)
        // the page's mail link goes to a mail app
        assertTrue(terms.webView.webViewClient.shouldOverrideUrlLoading(terms.webView, "mailto:support@example.com"))
        // The mail link is expected to start a send intent with the mail MIME type and the link's
        // address as recipient.
        val mail = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertEquals("message/rfc822", mail.type)
        assertEquals(listOf("support@example.com"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())

        val privacy = drawer(main, R.id.navigation_privacy) as LegalFragment
        assertEquals("Privacy policy", main.title)
        assertEquals("file:///android_asset/bootstrap-4.3.1-dist/OPP.html", shadowOf(privacy.webView).lastLoadedUrl)
        privacy.fab.performClick()
        // The privacy page's button returns to the earlier terms page, which is a different
        // LegalFragment instance.
        waitFor("back to the terms") { top(main) is LegalFragment && top(main) !== privacy }

        val about = drawer(main, R.id.navigation_about) as AboutFragment
        assertEquals("About", main.title)
        assertEquals("Version 1.04(#15)", about.requireView().findViewById<TextView>(R.id.tv_version).text.toString())
        assertEquals("Build 15", about.requireView().findViewById<TextView>(R.id.tv_build).text.toString())
    }

    @Test
    fun devicesSortedThisOneMarkedLogoutOfOneAndRefresh() {
        val main = home()
        // Signs in two more devices of the same user so the list has three entries.
        otherDevice("zz0001", "Zulu tablet")
        otherDevice("aa0001", "Alpha phone")
        val devices = drawer(main, R.id.navigation_devices) as DeviceListFragment
        waitFor("the devices") { devices.recycler.adapter!!.itemCount == 3 }
        // Devices are sorted by title, with this device appearing between the other two.
        assertEquals(listOf("Alpha phone", "Stand-in device", "Zulu tablet"), titles(devices.recycler))
        screenshot(main, "profile-devices")
        // Only this device's row shows the current marker.
        assertEquals(listOf(View.INVISIBLE, View.VISIBLE, View.INVISIBLE), (0..2).map { row(devices.recycler, it).findViewById<View>(R.id.tv_current).visibility })

        row(devices.recycler, 0).performClick()
        dialogButton(DialogInterface.BUTTON_NEGATIVE) // "Log out"
        // After logging out the first row, the list reloads with two entries and a confirmation
        // toast.
        waitFor("the reloaded list") { devices.recycler.adapter!!.itemCount == 2 }
        assertEquals(listOf("Stand-in device", "Zulu tablet"), titles(devices.recycler))
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Device logged out."))

        // the tablet was logged out elsewhere meanwhile: logging it out here fails, the list stays
        get("/api/rv2/devices/", "POST", "app_id=zz0001&application=GOALKEEPER")
        // Row 1 is now the tablet, which the server no longer lists after the direct POST above.
        row(devices.recycler, 1).performClick()
        dialogButton(DialogInterface.BUTTON_NEGATIVE)
        // The server's failure text is shown as a toast and the list keeps both rows.
        waitFor("the failure message") { ShadowToast.getTextOfLatestToast() == "Not Found" }
        assertEquals(2, devices.recycler.adapter!!.itemCount)

        // onRefresh is called directly, so the spinner is turned on first, as a swipe would do.
        devices.refreshLayout.isRefreshing = true
        (devices as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The refreshed list drops the tablet, leaving only this device.
        waitFor("the refreshed list") { devices.recycler.adapter!!.itemCount == 1 && !devices.refreshLayout.isRefreshing }
    }

    @Test
    fun resourcesLockedOpensPlansUnlockedOpensAfterTheAdAsPdf() {
        val main = home()
        // Lock icons depend on the subscription, so the list is opened only once the store has
        // answered.
        waitFor("the store's answer") { PurchaseManager.currentSubscription != null }
        val list = resources(main)
        assertEquals(listOf("Distribution notes", "Warm-up guide", "Positioning handbook"), titles(list.recycler))
        screenshot(main, "profile-resources")
        // Only the third resource is locked for a user without a plan.
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE), (0..2).map { row(list.recycler, it).findViewById<View>(R.id.iv_lock).visibility })

        row(list.recycler, 2).performClick()
        waitFor("the plan") { top(main) is PurchaseDetail }
        assertEquals("subs_optimum_yearly", PurchaseManager.productDetails.sku)
        main.onBackPressed()
        // Going back rebuilds the rows, so the wait also covers the adapter having items again.
        waitFor("back to the resources and their rows") { top(main) === list && (list.adapter?.itemCount ?: 0) > 0 }

        // Non-personalised consent must make the ad request carry npa set to "1".
        ConsentInformation.getInstance(main).consentStatus = ConsentStatus.NON_PERSONALIZED
        row(list.recycler, 1).performClick()
        dialogButton(DialogInterface.BUTTON_POSITIVE) // watch the ad
        // A pending action on the list shows the ad's reward was received and the PDF is queued to
        // open on return.
        waitFor("the ad watched") { list.pendingActions.isNotEmpty() }
        assertEquals("non-personalised", "1", RewardedAd.lastRequest!!.getNetworkExtrasBundle(AdMobAdapter::class.java)!!.getString("npa"))
        controller.pause().resume() // back from the ad
        val pdf = pdfShown(main)
        assertEquals("warm_up_guide.pdf", pdf.pdfView.file!!.name)
        assertTrue(pdf.pdfView.file!!.readText(Charsets.ISO_8859_1).contains("Warm-up guide"))
        // The progress dialog shows 100% once the download has finished.
        assertEquals("100%", pdf.progressDialog.dialog.findViewById<TextView>(R.id.tv_progress)!!.text.toString())
    }

    @Test
    fun aSubscriberOpensAtOnceABadFileIsFetchedAgainAndTheListRefreshes() {
        val main = home(freePackage = "subs_optimum_yearly")
        waitFor("the free package") { PurchaseManager.currentSubscription?.sku == "subs_optimum_yearly" }
        val list = resources(main)
        // An optimum free package unlocks every resource.
        assertEquals(listOf(View.GONE, View.GONE, View.GONE), (0..2).map { row(list.recycler, it).findViewById<View>(R.id.iv_lock).visibility })
        // A cached file with non-PDF content under the name the second resource uses.
        val bad = File(main.cacheDir, "positioning_handbook.pdf").apply { writeText("not a pdf") }
        row(list.recycler, 1).performClick()
        assertEquals(bad, pdfShown(main).pdfView.file)
        // The same file was rewritten: it now starts with %PDF, so the invalid cached copy was
        // downloaded again.
        assertTrue(bad.readText(Charsets.ISO_8859_1).startsWith("%PDF"))

        main.onBackPressed()
        waitFor("back to the resources") { top(main) === list }
        list.refreshLayout.isRefreshing = true
        (list as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The refresh must stop the spinner and keep all three rows.
        waitFor("the refreshed list") { !list.refreshLayout.isRefreshing && list.recycler.adapter!!.itemCount == 3 }

        // Left and opened again: only the open screen hears of the resources.
        main.onBackPressed()
        waitFor("back home") { main.supportFragmentManager.backStackEntryCount == 0 }
        // resources(main) opens a new ResourcesFragment, and the listener list must hold only that
        // one, not the screen left earlier.
        assertEquals(listOf(resources(main)), ResourceManager.listeners)
    }

    @Test
    fun aFailedPdfDownloadKeepsTheProgressAndCancellingGoesBack() {
        // Base address of the running server, used to make the resource paths absolute.
        val url = System.getProperty("server.url")
        // Loads the resource list, rewrites its media paths to absolute ones and points the
        // warm-up guide at a file the server does not have.
        val json = File("stubs/server/res_gk_en_v001.json").readText()
            .replace("\"/media/resources/", "\"$url/media/resources/").replace("warm_up_guide.pdf", "missing.pdf")
        // Serves the rewritten list gzipped in place of the usual one.
        ServerStandIn.setMedia("res_gk_en_v001.json", gzip(json))
        val main = home(freePackage = "subs_optimum_yearly")
        waitFor("the free package") { PurchaseManager.currentSubscription?.sku == "subs_optimum_yearly" }
        val list = resources(main)
        row(list.recycler, titles(list.recycler).indexOf("Warm-up guide")).performClick()
        waitFor("the PDF screen") { top(main) is PdfFragment }
        val pdf = top(main) as PdfFragment
        val start = System.currentTimeMillis()
        // Waits one second of wall-clock time so the failing download can finish.
        waitFor("the download to end") { System.currentTimeMillis() - start > 1000 }
        assertTrue(pdf.progressDialog.dialog.isShowing)
        // After the failure the progress dialog stays up and no file is set on the view.
        assertEquals(null, pdf.pdfView.file)
        pdf.progressDialog.dialog.cancel()
        // Cancelling the dialog leaves the PDF screen and returns to the resource list.
        waitFor("back to the resources") { top(main) === list }
    }
}
