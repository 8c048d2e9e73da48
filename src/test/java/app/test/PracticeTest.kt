/*
 * Drives the Practices tab of MainActivity end to end under Robolectric. Each test signs in or
 * buys a tier, and may seed bookmarks on the server through bookmarkElsewhere or on disk through
 * SessionRecordManager.store. It then opens the tab with openPractices and walks the fragments
 * that top() finds. Helpers measure and lay out each RecyclerView by hand so its rows exist to
 * read and tap, and every tap is followed by idle() so the next lookup sees the resulting screen.
 * SessionRecordManager's sessions, practice list and filter are static state shared across tests,
 * and noBookmarks resets them before each test.
 */
package app.test

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.ads.rewarded.PurchaseManager
import app.drill.detail.DrillDetailFragment
import app.drill.detail.DrillSearchFragment
import app.drill.detail.FavouritesFragment
import app.drill.detail.PracticeFilterFragment
import app.drill.detail.PracticeListFragment
import app.form.OptionsFragment
import app.loader.FootballApi
import app.loader.FootballDataStore
import app.loader.SessionRecordManager
import app.loader.UserManager
import app.subscription.PurchaseDetail
import app.ui.pages.MainPagerFragment
import com.android.billingclient.api.BillingClient
import com.github.chrisbanes.photoview.PhotoView
import com.google.gson.Gson
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.model.Filter
import com.qualelia.footballsession.model.PracticeId
import com.qualelia.footballsession.view.App
import com.qualelia.footballsession.view.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubs.server.ServerStandIn
import java.io.File
import java.time.Duration
import java.util.Date
import java.util.TreeSet

/** The Practices tab (bookmarks, filter, search, drill detail) from MainActivity against the server stand-in. */
class PracticeTest : AppTest() {
    /**
     * Account every test signs in with; it also names the per-user bookmark file
     * practices_<email>.json that tests write and delete.
     */
    private val email = "coach@example.com"
    /**
     * Assigned by openPractices, so any helper reading main must run after it; locksFollowTheTier
     * builds a new controller for every tier it checks.
     */
    private lateinit var app: ActivityController<MainActivity>
    /**
     * A getter rather than a stored value, so it always follows whichever controller openPractices
     * built last.
     */
    private val main get() = app.get()

    @Before
    fun noBookmarks() {
        // These fields live statically across tests in one process, so without this reset the
        // bookmarks or filter choices of one test would leak into the next.
        SessionRecordManager.sessions = TreeSet()
        SessionRecordManager.practiceList.clear()
        SessionRecordManager.filter = Filter()
    }

    /** Bookmarks another device of this user sent to the server. */
    private fun bookmarkElsewhere(vararg pks: Int) {
        var done = false
        // Calls the bookmark API directly, without the UI. It uploads each pk as a PracticeId
        // dated now with an empty download list. The callback only sets done, which waitFor polls,
        // so the server already holds the bookmarks when the caller continues.
        FootballApi.favouriteApi.syncFavourites(hashMapOf("download_ids" to "[]", "uploaded_ids" to Gson().toJson(pks.map { PracticeId(it, Date()) })),
            object : FootballApi.ResultCallback<Array<PracticeId>>() {
                override fun onSuccess(tag: Boolean, message: String, data: Array<PracticeId>?) { done = true }
            })
        waitFor("the other device's sync") { done }
    }

    private fun serverBookmarks(): List<Int> {
        // Stays null until the callback fills it, which is the condition waitFor watches; the pks
        // are sorted so assertions compare against an ascending list whatever order the server
        // uses.
        var pks: List<Int>? = null
        FootballApi.favouriteApi.getFavourites(object : FootballApi.ResultCallback<Array<PracticeId>>() {
            override fun onSuccess(tag: Boolean, message: String, data: Array<PracticeId>?) { pks = data!!.map { it.drill_pk }.sorted() }
        })
        waitFor("the server's bookmarks") { pks != null }
        return pks!!
    }

    /** Signs in, opens the home screen and, once the user's tier is known, the Practices tab. */
    private fun openPractices(freePackage: String = "", tier: String? = null) {
        signIn(email, freePackage)
        // setup() takes the activity through create, start and resume before the tier wait begins.
        app = Robolectric.buildActivity(MainActivity::class.java, Intent()).setup()
        // With tier null, any known sku passes. With a tier given, the wait holds until that exact
        // sku is current: for example, "subs_optimum_yearly" keeps waiting while nothing or
        // another sku is reported.
        waitFor("the tier") { PurchaseManager.currentSubscription?.sku.let { it != null && (tier == null || it == tier) } }
        // Clicked only after the tier is known, so the rows' lock icons reflect that tier.
        main.findViewById<View>(R.id.navigation_practice).performClick()
        idle()
    }

    private fun idle() {
        // Drains queued main-looper work first and then forces pending fragment transactions, so
        // that top() sees the fragment a click just requested.
        shadowOf(Looper.getMainLooper()).idle()
        main.supportFragmentManager.executePendingTransactions()
    }

    private fun top(): Fragment? = main.supportFragmentManager.findFragmentById(R.id.fragment_container)
    /**
     * The bookmark list is a child of the pager. The cast fails if the pager is not on top, and
     * single() fails if there are zero or several FavouritesFragment instances.
     */
    private fun favourites() = (top() as MainPagerFragment).childFragmentManager.fragments.filterIsInstance<FavouritesFragment>().single()

    private fun rows(f: Fragment): List<View> {
        val list = f.requireView().findViewById<RecyclerView>(R.id.list)
        // Robolectric gives the list no real layout pass, so it is measured and laid out at
        // 720x4000 pixels by hand. The tall height lets every row of these short lists bind as a
        // child; only bound children are returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 720, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun titles(f: Fragment) = rows(f).map { it.findViewById<TextView>(R.id.tv_title).text.toString() }
    /**
     * single() fails when no row or more than one row carries the title, so titles must be unique
     * within the list.
     */
    private fun row(f: Fragment, title: String) = rows(f).single { it.findViewById<TextView>(R.id.tv_title).text.toString() == title }
    /**
     * Also requires the fragment to be resumed, so a list sitting on the back stack cannot satisfy
     * the wait. Titles are compared in order.
     */
    private fun shown(f: Fragment, titles: List<String>) = waitFor("rows $titles") { f.isResumed && titles(f) == titles }

    private fun tap(f: Fragment, title: String) {
        row(f, title).performClick()
        idle()
    }

    /** Picks option [option] of the filter row [label]. */
    private fun pick(label: String, option: String) {
        // Valid only while the filter form is on top; otherwise the cast fails.
        val filter = top() as PracticeFilterFragment
        // Clicking the labelled row opens OptionsFragment, a ListView of the choices for that
        // field.
        rows(filter).single { it.findViewById<TextView>(R.id.tv_label).text.toString() == label }.performClick()
        idle()
        val options = (top() as OptionsFragment).requireView().findViewById<ListView>(R.id.list)
        // Finds the option's position by its toString text; single() fails if the option is
        // missing or appears twice.
        val at = (0 until options.adapter.count).single { options.adapter.getItem(it).toString() == option }
        // A null view and id 0 are enough for performItemClick to reach the list's item listener
        // at that position; the following idle lets the form come back on top.
        options.performItemClick(null, at, 0)
        idle()
    }

    /** Practices tab → filter: programme, age group, ability level, theme, method → the filtered list. */
    private fun filterToList(method: String = "Technical practice"): PracticeListFragment {
        // The bookmark list's floating button starts the filter flow.
        favourites().fab.performClick()
        idle()
        // The programme is a row on whatever screen the button opened. Tapping it must leave
        // PracticeFilterFragment on top for the pick calls that follow.
        tap(top()!!, "Community Level")
        pick(main.getString(R.string.age_group), "U9-U12")
        pick(main.getString(R.string.session_ability_level), "U9 Foundation")
        pick(main.getString(R.string.practice_filter_theme), "Low dives")
        // Picks run from the top field down, because choosing a higher field clears the fields
        // below it, as filterResetsLowerChoicesAndSelectAllMatchesEveryDrill asserts.
        pick(main.getString(R.string.method_of_practice), method)
        (top() as PracticeFilterFragment).fab.performClick()
        idle()
        // Submitting the form replaces it with the result list; the cast fails if the submit led
        // anywhere else.
        return top() as PracticeListFragment
    }

    private fun watchAdAndReturn() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // Pausing and resuming the activity imitates leaving for the ad and coming back; tests
        // expect the pending destination to appear only after this.
        app.pause().resume()
        idle()
    }

    private fun detail() = top() as DrillDetailFragment

    @Test
    fun bookmarksLoadFromDiskSyncWithTheServerAndRefresh() {
        signIn(email)
        bookmarkElsewhere(7)
        // Disk holds pk 1 as a new bookmark and pk 2 as an old one (new = false). The server holds
        // only pk 7. The sync must upload 1, keep 7 and drop 2, giving the list the drills for 1
        // and 7 and the server [1, 7].
        SessionRecordManager.store.save(listOf(PracticeId(1, Date()), PracticeId(2, Date(5000), new = false)), "practices_$email.json")
        openPractices()
        shown(favourites(), listOf("Low dives drill 1", "High saves drill 1"))
        assertEquals(listOf(1, 7), serverBookmarks())

        bookmarkElsewhere(13)
        // pk 13 was added on the server after the first sync, so it appears only once a pull to
        // refresh syncs again; the test expects its drill at the top.
        favourites().onRefresh()
        shown(favourites(), listOf("Throwing drill 1", "Low dives drill 1", "High saves drill 1"))
        assertFalse(favourites().refreshLayout.isRefreshing)
        screenshot(main, "practice-bookmarks")
    }

    @Test
    fun aFreeUserOpensABookmarkAfterTheAdAndALockedDrillOffersThePlans() {
        signIn(email)
        bookmarkElsewhere(1, 9)
        openPractices()
        shown(favourites(), listOf("Low dives drill 1", "High saves drill 3"))
        // pk 1's drill is open to a free user, so its row carries no lock.
        assertEquals(View.GONE, row(favourites(), "Low dives drill 1").findViewById<View>(R.id.iv_lock).visibility)
        tap(favourites(), "Low dives drill 1")
        // A free user's tap keeps the pager on top and offers an ad; the detail opens only after
        // watchAdAndReturn.
        assertTrue(top() is MainPagerFragment)
        watchAdAndReturn()
        assertEquals("Low dives drill 1", main.title)
        assertTrue(top() is DrillDetailFragment)

        main.onBackPressed()
        idle()
        shown(favourites(), listOf("Low dives drill 1", "High saves drill 3"))
        // pk 9's drill is locked for a free user, and tapping it opens the plan screen with the
        // optimum yearly product chosen.
        assertEquals(View.VISIBLE, row(favourites(), "High saves drill 3").findViewById<View>(R.id.iv_lock).visibility)
        tap(favourites(), "High saves drill 3")
        waitFor("the plan screen") { top() is PurchaseDetail }
        assertEquals("subs_optimum_yearly", PurchaseManager.productDetails.sku)
    }

    @Test
    fun filterByProgrammeAgeLevelThemeAndMethodListsTheMatchingDrills() {
        buy("subs_optimum_yearly")
        openPractices()
        val list = filterToList()
        assertEquals(listOf("Low dives drill 1", "Low dives drill 2"), titles(list))
        assertEquals("2 Practices Found", main.title)
        // The whole filter flow records exactly one analytics event, the filter one.
        assertEquals(listOf("gk_filter_practice"), Analytics.events)
        tap(list, "Low dives drill 2")
        assertEquals("Low dives drill 2", main.title)
    }

    @Test
    fun searchTheFilteredDrillsByTitle() {
        buy("subs_optimum_yearly")
        openPractices()
        // Select all for the method widens the list, so the search has 8 drills to work on.
        filterToList(method = "Select all")
        main.searchView.findViewById<View>(androidx.appcompat.R.id.search_button).performClick()
        idle()
        val search = top() as DrillSearchFragment
        // Before any query, the search shows every drill of the filtered list.
        assertEquals(8, titles(search).size)
        // The rows the search keeps are rebound from rows of other drills: each shows its own corners only.
        main.searchView.setQuery("cool", false)
        waitFor("the search result") { titles(search) == listOf("Cool down stretch 1", "Cool down stretch 3") }
        // Collects the visible corner labels of each remaining row. Each row must show exactly one
        // label, the title of fourCorners entry 3; a label left over from the row's earlier drill
        // would add a second text.
        val tags = rows(search).map { it.findViewById<ViewGroup>(R.id.l_fourcorner_layout) }
            .map { layout -> (0 until layout.childCount).map { layout.getChildAt(it) as TextView }.filter { it.visibility == View.VISIBLE }.map { it.text } }
        assertEquals(List(2) { listOf(FootballDataStore.fourCorners[3]!!.title) }, tags)
        // A lower-case query still finds the capitalised title, so matching ignores case.
        main.searchView.setQuery("low dives drill 2", false)
        waitFor("the search result") { titles(search) == listOf("Low dives drill 2") }
        tap(search, "Low dives drill 2")
        assertEquals("Low dives drill 2", main.title)
    }

    /** Toggles the open drill's bookmark, goes back to the Practices tab, whose syncs then land, and syncs once more (pull to refresh). */
    private fun toggleBookmarkAndSync() {
        // Runs the menu item's action as a tap would, toggling the bookmark of the drill on
        // screen.
        main.toolbar.menu.performIdentifierAction(R.id.fav_action, 0)
        idle()
        // Backs out through however many screens lie above the pager.
        while (top() !is MainPagerFragment) { main.onBackPressed(); idle() }
        // Lets the syncs started by coming back land before the refresh starts another one.
        quiet()
        favourites().onRefresh()
        quiet()
    }

    @Test
    fun readADrillCollapseSectionsEnlargeTheDiagramAndBookmarkIt() {
        buy("subs_optimum_yearly")
        openPractices()
        tap(filterToList(), "Low dives drill 1")
        val sections = rows(detail()).map { it.findViewById<TextView>(R.id.tv_title).text.toString() }
        // The first row is the drill's title, followed by one header per section.
        assertEquals(listOf("Low dives drill 1", "OBJECTIVE", "PRACTICE ORGANISATION", "LEARNING OUTCOMES", "KEY FACTORS", "FOCUS AREAS", "PROGRESSION", "REGRESSION"), sections)
        // Row 4 is KEY FACTORS; its items are separated by a blank line.
        assertEquals("- Head still\n\n- Hands behind the ball", rows(detail())[4].findViewById<TextView>(R.id.tv_content_left).text.toString())

        // A lambda so that each read fetches the row again after rows() lays the list out anew,
        // rather than holding an older view.
        val content = { rows(detail())[2].findViewById<View>(R.id.ll_content) }
        // Clicking the PRACTICE ORGANISATION header collapses it; after 400 ms of looper time the
        // content's height parameter is 0.
        rows(detail())[2].findViewById<View>(R.id.rl_header).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertEquals(0, content().layoutParams.height)
        // A window change the activity keeps has the sections measured again; the section then opens by growing.
        app.configurationChange(main.resources.configuration)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(0, content().layoutParams.height)
        // Reopening grows the section. At 150 ms the height parameter is already above 0, and 250
        // ms later the laid-out height is positive as well.
        rows(detail())[2].findViewById<View>(R.id.rl_header).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150))
        assertTrue(content().layoutParams.height > 0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        assertTrue(content().height > 0)

        // Row 1 (OBJECTIVE) holds the diagram. Clicking it opens a dialog, and a click on the
        // zoomable photo closes it again.
        rows(detail())[1].findViewById<View>(R.id.iv_photo).performClick()
        val photo = ShadowDialog.getLatestDialog()
        assertTrue(photo.isShowing)
        photo.findViewById<PhotoView>(R.id.pv_photoview).performClick()
        assertFalse(photo.isShowing)
        screenshot(main, "practice-drill")

        toggleBookmarkAndSync()
        shown(favourites(), listOf("Low dives drill 1"))
        // Bookmarking the drill leaves it as the only bookmark both in the list and on the server.
        assertEquals(listOf(1), serverBookmarks())
    }

    @Test
    fun unBookmarkFromTheDrillMenuStaysOffAfterTheNextSync() {
        buy("subs_optimum_yearly")
        signIn(email)
        bookmarkElsewhere(1, 7)
        openPractices()
        shown(favourites(), listOf("Low dives drill 1", "High saves drill 1"))
        tap(favourites(), "High saves drill 1")
        assertEquals("High saves drill 1", main.title)
        // The sync on the way back fails: the next one carries the removal.
        ServerStandIn.failNext = 500
        ServerStandIn.failCall = "POST /api/rv2/gk_favourite/"
        toggleBookmarkAndSync()
        shown(favourites(), listOf("Low dives drill 1"))
        assertEquals(listOf(1), serverBookmarks())
    }

    @Test
    fun syncDropsStaleAndUnknownBookmarksAndAFailedSyncKeepsThem() {
        signIn(email)
        // Server holds pk 7 and pk 999, which names no drill; disk holds pk 2 as an old bookmark.
        // Only pk 7's drill may remain.
        bookmarkElsewhere(7, 999)
        SessionRecordManager.store.save(listOf(PracticeId(2, Date(5000), new = false)), "practices_$email.json")
        openPractices()
        shown(favourites(), listOf("High saves drill 1"))
        // The in-memory sessions must drop 999 too, not only the shown rows.
        waitFor("the unknown drill dropped") { SessionRecordManager.sessions.map { it.drill_pk } == listOf(7) }

        // An invalid token makes the next sync fail. The spinner must still stop and the list must
        // keep its rows.
        UserManager.token = "expired"
        // onRefresh is called directly rather than by a swipe, so the spinner is switched on by
        // hand first.
        favourites().refreshLayout.isRefreshing = true
        favourites().onRefresh()
        waitFor("the spinner to stop") { !favourites().refreshLayout.isRefreshing }
        shown(favourites(), listOf("High saves drill 1"))
    }

    @Test
    fun locksFollowTheTier() {
        val drills = listOf("Low dives drill 1", "High saves drill 3", "Low dives drill 3")
        signIn(email)
        bookmarkElsewhere(1, 9, 3)
        /** The locked rows once the tier is [tier]: the rows come with the sync the tab starts. */
        fun locked(tier: String, freePackage: String = ""): List<String> {
            // Clears the sessions in memory, the user's bookmark file and the known subscription,
            // so each round reloads bookmarks from the server and waits for a fresh tier.
            SessionRecordManager.sessions = TreeSet()
            File(App.appContext!!.filesDir, "practices_$email.json").delete()
            PurchaseManager.currentSubscription = null
            openPractices(freePackage, tier)
            // Compared sorted because only the set of rows matters here, not their order.
            waitFor("the bookmarks") { titles(favourites()).sorted() == drills.sorted() }
            // Returns the locked titles in the order of drills, then lets syncs settle and tears
            // the activity down so the next round starts clean.
            return drills.filter { row(favourites(), it).findViewById<View>(R.id.iv_lock).visibility == View.VISIBLE }
                .also { quiet(); app.pause().stop().destroy() }
        }
        val comprehensive = "subs_comprehensive_yearly"
        val optimum = "subs_optimum_yearly"
        // Even before any purchase, the tier wait expects the comprehensive sku, and only pk 9's
        // drill is locked.
        assertEquals(listOf("High saves drill 3"), locked(comprehensive))
        buy(comprehensive)
        assertEquals(listOf("High saves drill 3"), locked(comprehensive))
        // Drops the comprehensive purchase so that optimum is the only one held.
        BillingClient.heldPurchases.clear()
        buy(optimum)
        assertEquals(listOf<String>(), locked(optimum))
        BillingClient.heldPurchases.clear()
        // With no purchase held, an optimum free package unlocks the same drills as buying
        // optimum.
        assertEquals(listOf<String>(), locked(optimum, freePackage = optimum))
    }

    @Test
    fun filterResetsLowerChoicesAndSelectAllMatchesEveryDrill() {
        buy("subs_optimum_yearly")
        openPractices()
        val list = filterToList()
        // The result list's button returns to the filter form with the earlier choices.
        list.fab.performClick()
        idle()
        val form = top() as PracticeFilterFragment
        // Reads the shown value of the form row whose label matches the given string resource.
        val value = { label: Int -> rows(form).single { it.findViewById<TextView>(R.id.tv_label).text == main.getString(label) }.findViewById<TextView>(R.id.tv_value).text.toString() }
        pick(main.getString(R.string.session_ability_level), "U12 Development")
        // Changing the ability level resets theme and method to All.
        assertEquals(listOf("All", "All"), listOf(value(R.string.practice_filter_theme), value(R.string.method_of_practice)))
        pick(main.getString(R.string.practice_filter_theme), "Select all")
        // Select all is stored as a null theme, meaning the theme no longer restricts the list.
        assertEquals(null, SessionRecordManager.filter.theme)
        form.fab.performClick()
        idle()
        // With theme and method open, the count is every drill whose programmes include 1; for
        // example, 12 such drills would read "12 Practices Found".
        assertEquals("${FootballDataStore.drills.values.count { 1 in it.programmes!! }} Practices Found", main.title)
        main.onBackPressed()
        idle()
        pick(main.getString(R.string.age_group), "U13-U16")
        // Changing the age group blanks every field below it and clears ageLevel.
        assertEquals(listOf("", "", ""), listOf(value(R.string.session_ability_level), value(R.string.practice_filter_theme), value(R.string.method_of_practice)))
        assertEquals(null, SessionRecordManager.filter.ageLevel)
    }
}
