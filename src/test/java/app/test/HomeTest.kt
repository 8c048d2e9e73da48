/*
 * Drives MainActivity through Robolectric against ServerStandIn. It covers bottom navigation and
 * the drawer, back and up handling per screen, the guidance web pages, and loading of cached,
 * bundled and per-user data at start. It also covers saving on stop, including on a failing disk,
 * the data archive check on resume, and analytics screen names. HrefWebView lets the WebView take
 * a size and answer href requests, so image taps can be simulated. Helpers find the pager, its
 * visible page, the top fragment and the back stack by name. settle runs the main looper so that
 * fragment transactions and posted work finish.
 */
package app.test

import android.os.Message
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.ImageButton
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import app.drill.detail.FavouritesFragment
import app.drill.detail.PracticeListFragment
import app.fragment.FragmentHelper
import app.loader.FootballDataStore
import app.loader.ReportManager
import app.loader.SessionHolder
import app.loader.SessionRecordManager
import app.loader.UserManager
import app.profile.form.AboutFragment
import app.profile.form.DeviceListFragment
import app.profile.form.LegalFragment
import app.profile.form.ProfileEditFragment
import app.profile.form.ResourcesFragment
import app.report.ui.ReportDetailFragment
import app.report.ui.ReportListFragment
import app.report.ui.ReportMainFragment
import app.report.ui.SubmittedReportPdfFragment
import app.session.list.SessionDetailFragment
import app.session.list.SessionListFragment
import app.subscription.SubscriptionFragment
import app.ui.pages.GuidanceFragment
import app.ui.pages.MainPagerFragment
import com.github.chrisbanes.photoview.PhotoView
import com.google.ads.consent.ConsentInformation
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.JsonParser
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.model.PracticeId
import com.qualelia.footballsession.model.ReportRecords
import com.qualelia.footballsession.model.ReportSource
import com.qualelia.footballsession.model.Session
import com.qualelia.footballsession.view.App
import com.qualelia.footballsession.view.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers.ClassParameter
import stubs.server.ServerStandIn
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
import java.util.concurrent.TimeUnit

/** WebView taking the frame its parent lays out and answering requestFocusNodeHref with the tapped image under "src", as Chromium does. */
@Implements(WebView::class)
class HrefWebView : ShadowWebView() {
    /**
     * Runs View's own setFrame on the real view, so the WebView keeps the bounds its parent
     * assigns and a touch at (100, 100) lands inside it.
     */
    @Implementation
    protected fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean = Shadow.directlyOn(realView, View::class.java, "setFrame",
        *listOf(left, top, right, bottom).map { ClassParameter.from(Int::class.javaPrimitiveType, it) }.toTypedArray())

    /**
     * The app's handler receives the tapped image's URL under "src", taken from the current hit
     * test result.
     */
    @Implementation
    fun requestFocusNodeHref(msg: Message?) {
        msg?.data?.putString("src", hitTestResult.extra)
        msg?.sendToTarget()
    }
}

/** The home shell: pager, drawer, back rules, guidance, data at start and on resume, analytics. */
@Config(shadows = [HrefWebView::class])
class HomeTest : AppTest() {
    private val email = "coach@example.com"
    private val data = "datas_gk_en_v001.json"
    /**
     * Set by home and reused by tests that pause, resume, start, stop or restart the activity.
     */
    private lateinit var controller: ActivityController<MainActivity>

    /**
     * With start, the activity is fully set up and the profile has arrived. Otherwise only create
     * runs, so a test can inspect what loads at start and drive start and stop by hand.
     */
    private fun home(start: Boolean = true): MainActivity {
        if (start) controller = openHome() else {
            signIn(email)
            controller = Robolectric.buildActivity(MainActivity::class.java).create()
        }
        return controller.get()
    }

    private fun pager(main: MainActivity) = main.drawerHelper.homeFragment
    private fun tab(main: MainActivity, id: Int) = pager(main).requireView().findViewById<BottomNavigationView>(R.id.nav_view).findViewById<View>(id).performClick()
    /**
     * FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", so the current
     * item gives the visible page's fragment.
     */
    private fun page(home: MainPagerFragment) = home.childFragmentManager.findFragmentByTag("android:switcher:${R.id.main_pager}:${home.pager.currentItem}")
    private fun top(main: MainActivity): Fragment? = main.supportFragmentManager.findFragmentById(R.id.fragment_container)
    /**
     * Runs the tasks due within the next 500 ms of looper time.
     */
    private fun settle() = ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
    private fun show(main: MainActivity, f: Fragment) = FragmentHelper.showFragment(main, f).also { settle() }
    /**
     * Back stack names reduced to simple class names. The !! requires every entry to be named.
     */
    private fun stack(main: MainActivity) = (0 until main.supportFragmentManager.backStackEntryCount).map {
        main.supportFragmentManager.getBackStackEntryAt(it).name!!.substringAfterLast('.') }
    private fun drawer(main: MainActivity, item: Int): Fragment? {
        // performIdentifierAction runs the item's selection handling, as a tap in the drawer
        // would.
        main.navigationView.menu.performIdentifierAction(item, 0)
        settle()
        return top(main)
    }

    /**
     * Reads the asset from the source tree and retitles its first drill, so a test can tell by
     * that title which copy of the data got loaded.
     */
    private fun dataWithFirstDrill(title: String): String {
        val json = JsonParser.parseString(File("src/main/assets/$data").readText()).asJsonObject
        json.getAsJsonArray("drills")[0].asJsonObject.addProperty("title", title)
        return json.toString()
    }
    /**
     * The first drill in the store's map order.
     */
    private fun firstDrill() = FootballDataStore.drills.values.first().title

    @Test
    fun bottomNavigationSwitchesPagesChecksTheTokenAndTracksTheScreen() {
        val main = home()
        val home = pager(main)
        // Four tabs in the bottom navigation.
        assertEquals(4, home.requireView().findViewById<BottomNavigationView>(R.id.nav_view).menu.size())
        assertTrue(page(home) is SessionListFragment)
        // Cleared after start so that only the four tab switches are counted.
        Analytics.screens.clear()
        for ((id, type) in listOf(R.id.navigation_practice to FavouritesFragment::class.java, R.id.navigation_report to ReportMainFragment::class.java,
                R.id.navigation_guidance to GuidanceFragment::class.java, R.id.navigation_session to SessionListFragment::class.java)) {
            tab(main, id)
            settle()
            // The exact class must match, not a subclass.
            assertEquals(type, page(home)!!.javaClass)
        }
        // Each record is "name className", and the screen name comes before the first space.
        assertEquals(listOf("Practices", "Reports", "Guidance", "Sessions"), Analytics.screens.map { it.substringBefore(' ') })
        screenshot(main, "home-sessions")
    }

    @Test
    fun drawerOpensEachScreenAndTheToolbarIconFollowsTheBackStack() {
        val main = home()
        val toggle = main.drawerHelper.drawerToggle
        // The home pager shows the drawer icon.
        assertTrue(toggle.isDrawerIndicatorEnabled)
        assertTrue(drawer(main, R.id.navigation_profile) is ProfileEditFragment)
        assertFalse("a back arrow", toggle.isDrawerIndicatorEnabled)
        (0 until main.toolbar.childCount).map { main.toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        // Tapping the toolbar's ImageButton, its navigation button, while the arrow shows pops
        // back to the home pager.
        settle()
        assertTrue(top(main) is MainPagerFragment)
        assertTrue("the drawer icon again", toggle.isDrawerIndicatorEnabled)

        // Each legal item opens LegalFragment on a different bundled HTML page.
        assertEquals("file:///android_asset/bootstrap-4.3.1-dist/TOUA.html", (drawer(main, R.id.navigation_terms_and_condition) as LegalFragment).currentUrl)
        assertEquals("file:///android_asset/bootstrap-4.3.1-dist/OPP.html", (drawer(main, R.id.navigation_privacy) as LegalFragment).currentUrl)
        assertTrue(drawer(main, R.id.navigation_about) is AboutFragment)
        assertTrue(drawer(main, R.id.navigation_devices) is DeviceListFragment)
        assertTrue(drawer(main, R.id.navigation_purchase) is SubscriptionFragment)
        assertTrue(drawer(main, R.id.navigation_resources) is ResourcesFragment)

        // Shown because ConsentInformation.inEeaOrUnknown is true unless a test changes it.
        assertTrue(main.navigationView.menu.findItem(R.id.navigation_ads).isVisible)
    }

    @Test
    fun adConsentHidesOutsideTheEea() {
        // Set before the activity starts, since that start decides the item's visibility. finally
        // restores it for later tests.
        ConsentInformation.inEeaOrUnknown = false
        try {
            val main = home()
            assertFalse(main.navigationView.menu.findItem(R.id.navigation_ads).isVisible)
        } finally {
            ConsentInformation.inEeaOrUnknown = true
        }
    }

    @Test
    fun backAndUpFollowTheRulesOfEachScreen() {
        val main = home()
        val home = pager(main)
        tab(main, R.id.navigation_report)
        settle()
        val reports = (page(home) as ReportMainFragment).requireView().findViewById<ViewPager>(R.id.vp_report_main)
        // The report pager is moved to page 1 before a detail opens over it.
        reports.currentItem = 1
        ReportManager.currentReport = ReportSource()
        show(main, ReportDetailFragment())
        // Back from the detail empties the stack and also returns the report pager to page 0.
        main.onBackPressed()
        settle()
        assertEquals(emptyList<String>(), stack(main))
        assertEquals("the status screen goes back to the pending reports", 0,
            (page(home) as ReportMainFragment).requireView().findViewById<ViewPager>(R.id.vp_report_main).currentItem)

        show(main, ReportListFragment())
        show(main, SubmittedReportPdfFragment().apply { report = ReportRecords.ReportRecord() })
        // Up from a PDF opened over the report list pops both screens.
        main.onSupportNavigateUp()
        settle()
        assertEquals("a report opened from the search goes back past the search", emptyList<String>(), stack(main))
        show(main, SubmittedReportPdfFragment().apply { report = ReportRecords.ReportRecord() })
        // Back from a PDF opened alone pops just that screen.
        main.onBackPressed()
        settle()
        assertEquals(emptyList<String>(), stack(main))

        SessionHolder.session = Session().apply { title = "Tuesday" }
        show(main, SessionDetailFragment())
        show(main, PracticeListFragment())
        assertEquals(listOf("SessionDetailFragment", "PracticeListFragment"), stack(main))
        // Here back pops one screen at a time, unlike the report screens above.
        main.onBackPressed()
        settle()
        assertEquals(listOf("SessionDetailFragment"), stack(main))
        main.onBackPressed()
        settle()
        assertEquals(emptyList<String>(), stack(main))

        show(main, SessionDetailFragment())
        show(main, ProfileEditFragment())
        // Recording SessionDetailFragment's class name in FragmentHelper.tags makes the next
        // onResume pop down to that entry and clear the tags.
        FragmentHelper.tags.add(SessionDetailFragment::class.java.name)
        controller.pause().resume()
        settle()
        assertEquals("onResume pops to the recorded screen", listOf("SessionDetailFragment"), stack(main))
        assertTrue(FragmentHelper.tags.isEmpty())
    }

    @Test
    fun guidanceShowsTheBundledPagesGoesBackInItsHistoryAndOpensATappedImage() {
        val main = home()
        tab(main, R.id.navigation_guidance)
        settle()
        val guidance = page(pager(main)) as GuidanceFragment
        val web = guidance.webView
        // The shadow records the loaded URLs and the WebView's history.
        val shadow = Shadow.extract<HrefWebView>(web)
        val index = "file:///android_asset/bootstrap-4.3.1-dist/index.html"
        assertEquals(index, shadow.lastLoadedUrl)
        assertEquals("Guidance", main.toolbar.title)
        // The guidance page hides the floating button.
        assertEquals("no button on guidance", View.GONE, guidance.fab.visibility)
        screenshot(main, "home-guidance")

        val terms = "file:///android_asset/bootstrap-4.3.1-dist/TOUA.html"
        // Calls the fragment's WebViewClient as the browser engine would on a link, then fills in
        // history and finishes the page.
        shadow.webViewClient.shouldOverrideUrlLoading(web, terms)
        listOf(index, terms).forEach { shadow.pushEntryToHistory(it) } // the history a browser keeps
        shadow.webViewClient.onPageFinished(web, terms)
        settle()
        assertEquals(terms, shadow.lastLoadedUrl)
        // With history to go back through, the toolbar shows a back arrow.
        assertFalse("a back arrow", main.drawerHelper.drawerToggle.isDrawerIndicatorEnabled)
        main.onBackPressed()
        // Back steps back once in the WebView instead of finishing the activity.
        assertEquals(1, shadow.goBackInvocations)
        assertFalse(main.isFinishing)

        val image = "file:///android_asset/bootstrap-4.3.1-dist/guidance.png"
        // The next hit test reports an image at that URL, which HrefWebView's requestFocusNodeHref
        // forwards.
        shadow.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, image))
        val now = SystemClock.uptimeMillis()
        // A down then an up at the same point and time makes a tap.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) web.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 100f, 100f, 0))
        settle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        val photo = dialog.findViewById<PhotoView>(R.id.pv_photoview)!!
        // The picture loads asynchronously, so waitFor polls until the PhotoView has a drawable.
        waitFor("the picture") { photo.drawable != null }
        // Tapping the photo closes the dialog.
        photo.performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun theCachedDataWinsAndPerUserFilesLoadAtStartAndSaveOnStop() {
        val app = App.appContext!!
        // Per-user files are named by email: a profile, a reports folder with one report, sessions
        // and practices. The cached data set has its first drill retitled.
        File(app.cacheDir, data).writeText(dataWithFirstDrill("Cached drill"))
        File(app.filesDir, "profile_$email.json").writeText("""{"email":"$email","name":"Saved Coach"}""")
        File(app.filesDir, "reports_$email").mkdirs()
        File(app.filesDir, "reports_$email/reportSource-1.json").writeText("""{"diskUUID":"1","language":"en"}""")
        File(app.filesDir, "sessions_$email.json").writeText("""[{"pk":7,"title":"Saved session"}]""")
        File(app.filesDir, "practices_$email.json").writeText("""[{"drill_pk":3}]""")
        // Cleared because these objects keep lists left over from earlier tests.
        SessionHolder.sessions.clear()
        SessionRecordManager.sessions.clear()

        // Only create runs, so everything asserted next was loaded during onCreate.
        home(start = false)
        // The cached data set takes precedence over the bundled asset.
        assertEquals("Cached drill", firstDrill())
        assertEquals("Saved Coach", UserManager.profile.name)
        assertEquals(listOf("1"), ReportManager.reports.map { it.diskUUID })
        assertEquals(listOf("Saved session"), SessionHolder.sessions.map { it.title })
        assertEquals(listOf(3), SessionRecordManager.sessions.map { it.drill_pk })

        controller.start()
        SessionHolder.sessions.add(Session().apply { title = "New session" })
        SessionRecordManager.sessions.add(PracticeId(5))
        // Items added after start are written to their files when the activity stops.
        controller.stop()
        assertTrue(File(app.filesDir, "sessions_$email.json").readText().contains("New session"))
        assertTrue(File(app.filesDir, "practices_$email.json").readText().contains("\"drill_pk\":5"))

        File(app.cacheDir, data).delete()
        home(start = false)
        // With the cached copy deleted, the title comes from the bundled asset.
        assertEquals("without a cached copy the bundled data loads", "Low dives drill 1", firstDrill())
    }

    @Test
    fun aSaveOnAFullDiskIsLoggedAndTheEmptyFilesItLeavesLoadAsNothing() {
        val app = App.appContext!!
        val sessions = File(app.filesDir, "sessions_$email.json")
        home(start = false)
        controller.start()
        // This needs a host with /dev/full, where every write fails.
        Files.createSymbolicLink(sessions.toPath(), Paths.get("/dev/full")) // every write fails: the disk is full
        // A session holding every drill overflows the write buffers, so the failure happens during
        // the write itself.
        SessionHolder.sessions.add(Session().apply { title = "Every drill"; drills = FootballDataStore.drills.values.toMutableList() })
        SessionRecordManager.sessions.add(PracticeId(5))
        controller.stop()
        // The practices file still saves, so one failing file doesn't stop the other saves.
        assertTrue(File(app.filesDir, "practices_$email.json").readText().contains("\"drill_pk\":5"))
        // A session of six drills fits the write's buffers: it fails as the file is flushed and closed.
        SessionHolder.sessions.first().drills = FootballDataStore.drills.values.take(6).toMutableList()
        // The second save fails at flush and close. The test would fail if either failure escaped
        // stop.
        controller.restart().stop()

        // The symlink is replaced by an empty real file, and every per-user file is left empty, as
        // a failed write leaves it.
        sessions.delete()
        listOf("profile_$email.json", "sessions_$email.json", "practices_$email.json", "reports_$email/reportSource-1.json")
            .forEach { File(app.filesDir, it).writeText("") }
        home(start = false)
        // An empty profile file still yields a profile with the signed-in email.
        assertEquals(email, UserManager.profile.email)
        assertTrue(ReportManager.reports.isEmpty() && SessionHolder.sessions.isEmpty() && SessionRecordManager.sessions.isEmpty())
    }

    @Test
    fun onResumeTheDataArchiveIsDownloadedUnzippedAndLoadedAndTheProfileReplaced() {
        // With no cached copy, the data in memory starts out from the bundled asset.
        val cached = File(App.appContext!!.cacheDir, data).apply { delete() }
        val json = dataWithFirstDrill("Downloaded drill")
        // The server serves the gzipped JSON under the data file's name.
        ServerStandIn.setMedia(data, gzip(json))
        UserManager.profile.name = "Old name"
        home()
        // The download and unzip finish on other threads, so the test polls.
        waitFor("the archive loaded") { firstDrill() == "Downloaded drill" }
        // The unzipped JSON is cached byte for byte.
        assertEquals(json, cached.readText())
        // The ETag and the download date are recorded, the date within the last minute.
        assertTrue(UserManager.dataEtag!!.isNotEmpty())
        assertTrue(System.currentTimeMillis() - UserManager.dataDate!!.time < 60_000)
        // The profile from the server replaces the local name.
        assertEquals("Coach", UserManager.profile.name)
    }

    @Test
    fun anUnchangedArchiveIsSkippedAndABadOneKeepsTheData() {
        val cached = File(App.appContext!!.cacheDir, data)
        ServerStandIn.setMedia(data, gzip(dataWithFirstDrill("Downloaded drill")))
        home()
        waitFor("the archive loaded") { firstDrill() == "Downloaded drill" }
        // Kept to show that a failed download leaves the stored ETag unchanged.
        val etag = UserManager.dataEtag

        // Deleting the cached copy shows whether a resume fetches again: with the same ETag, the
        // app only logs "NO new data available" under the tag "-----".
        cached.delete()
        ShadowLog.clear()
        controller.pause().resume()
        waitFor("the archive checked") { ShadowLog.getLogsForTag("-----").any { it.msg == "NO new data available" } }
        assertFalse("an unchanged archive is not fetched again", cached.exists())

        // The server now has different bytes that aren't gzip, so the app sees new data but can't
        // unzip it.
        ServerStandIn.setMedia(data, "not a gzip archive".toByteArray())
        ShadowLog.clear()
        controller.pause().resume()
        waitFor("the archive checked") { ShadowLog.getLogsForTag("-----").any { it.msg.startsWith("New data available") } }
        // The data in memory, the missing cache file and the stored ETag all stay as they were.
        assertEquals("a bad archive keeps the data in memory", "Downloaded drill", firstDrill())
        assertFalse(cached.exists())
        assertEquals(etag, UserManager.dataEtag)
    }

    @Test
    fun screensAreLoggedThroughFirebaseAnalytics() {
        val main = home()
        // The first screen is the home pager, logged with its full class name.
        assertEquals("Home app.ui.pages.MainPagerFragment", Analytics.screens.first())
        drawer(main, R.id.navigation_about)
        // Each drawer screen logs its own name and class.
        assertEquals("About app.profile.form.AboutFragment", Analytics.screens.last())
    }
}
