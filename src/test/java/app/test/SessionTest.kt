/*
 * Robolectric tests drive MainActivity's Sessions tab and the screens it opens: the list, search,
 * the creation form, session detail, the note editor and the drill pickers. They check what the
 * rows show, what reaches the server and what ends up in the user's sessions file. Each test seeds
 * that file through open, which signs in, may buy a plan, builds the activity and waits for the
 * first sync. The helpers then find fragments, read rows and tap them, and let the main looper
 * settle after every action. post and serverTitles use the same gk_session endpoint another device
 * of this user would, and clean resets the process-wide SessionHolder and FootballDataStore before
 * each test.
 */
package app.test

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.drill.detail.SessionDrillDetailFragment
import app.form.BaseListFragment
import app.form.NoteEditorFragment
import app.form.OptionsFragment
import app.loader.FootballDataStore
import app.loader.SessionHolder
import app.session.list.DrillListFragment
import app.session.list.PhaseListFragment
import app.session.list.ProgrammeListFragment
import app.session.list.ProgrammeDescriptionsFragment
import app.session.list.SessionCreateFragment
import app.session.list.SessionDetailFragment
import app.session.list.SessionListFragment
import app.session.list.SessionSearchFragment
import app.ui.pages.MainPagerFragment
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.model.Session
import com.qualelia.footballsession.view.MainActivity
import java.net.URLEncoder
import java.util.Date
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** The Sessions tab, driven through MainActivity's screens against the server stand-in. */
class SessionTest : AppTest() {
    /**
     * The account every test signs in as; the sessions file name is built from it, so open and
     * every read of the saved file must use this same value.
     */
    private val email = "coach@example.com"
    /**
     * Set by open from signIn and sent with every call in post and serverTitles, so those helpers
     * only reach the server after open has run.
     */
    private var token = ""
    /**
     * Built in open, so any helper that touches main before open throws.
     */
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * A getter rather than a stored value, so it always returns the controller's current activity.
     */
    private val main get() = controller.get()

    @Before
    fun clean() {
        // SessionHolder lives for the whole test process, so without these resets a delete marked
        // or a session edited in one test would carry into the next.
        SessionHolder.pendingDeletes.clear()
        SessionHolder.session = Session()
        // The bundled data, as MainActivity loads it, so the sessions written before the start can name its items.
        FootballDataStore.onDownloaded(java.io.File("src/main/assets/datas_gk_en_v001.json").readText())
    }

    // ---- the app's screens ----

    /** Opens the app signed in on the Sessions tab, with [local] in this user's sessions file, and lets the sync finish. */
    private fun open(vararg local: Session, plan: String? = null): MainActivity {
        // Signing in before the file is written and before the activity exists means the activity
        // starts with a token and can sync as soon as it starts.
        token = signIn(email)
        // The file is saved under the per-user name before setup, so the activity's first load
        // sees exactly the given sessions; with no arguments it holds an empty list.
        SessionHolder.fileManager.save(local.toList(), "sessions_$email.json")
        // buy runs only when a plan is given, so by default the user is free, which the ad dialog
        // test relies on.
        plan?.let { buy(it) }
        // setup runs create, start and resume in order, which starts the first sync.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The sync reply's handler logs the list size last.
        until("the first sync") { ShadowLog.getLogsForTag("Session.size").isNotEmpty() }
        return main
    }

    /** Runs the main looper, frames included, until nothing is left to do right now. */
    private fun settle() = repeat(5) { ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); Thread.sleep(30) }

    /**
     * Each poll settles the looper first, so posted work and network callbacks can run between
     * checks; waitFor decides how long to keep trying.
     */
    private fun until(what: String, done: () -> Boolean) = waitFor(what) { settle(); done() }

    /**
     * The list is a child of the pager's fragment manager, not of the activity's, so it is reached
     * through MainPagerFragment; single throws if there are none or several.
     */
    private fun sessionsTab() = (main.supportFragmentManager.fragments.single { it is MainPagerFragment } as MainPagerFragment)
        .childFragmentManager.fragments.filterIsInstance<SessionListFragment>().single()

    /**
     * Takes the last fragment the activity's manager holds as the one on top; if another screen is
     * there, the cast throws at once.
     */
    private inline fun <reified F : Fragment> top(): F {
        settle()
        return main.supportFragmentManager.fragments.last() as F
    }

    /**
     * Only rows the RecyclerView has laid out are read, so rows scrolled off screen are missing,
     * and rows without a view of that id are skipped rather than failing.
     */
    private fun rows(list: BaseListFragment<*>, id: Int = R.id.title) =
        (0 until list.recycler.childCount).mapNotNull { list.recycler.getChildAt(it).findViewById<TextView>(id)?.text?.toString() }

    private fun tap(list: BaseListFragment<*>, position: Int) {
        // The holder must already be bound, or !! throws, so position must be a row laid out on
        // screen.
        list.recycler.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        settle()
    }

    /** A left swipe on the row, then the confirm dialog's Delete. */
    private fun swipeAway(list: BaseListFragment<*>, position: Int) {
        swipe(list, position)
        confirm()
    }

    private fun confirm() {
        // Settling first lets the dialog appear; settling after the click lets its work run. The
        // click goes to whatever AlertDialog was shown last.
        settle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
    }

    private fun pick(option: String) {
        val list = top<OptionsFragment>().requireView().findViewById<ListView>(R.id.list)
        // Matches rows by their toString text; first throws if no row matches, for example a label
        // misspelt in pick("U13-U16").
        val index = (0 until list.count).first { list.getItemAtPosition(it).toString() == option }
        list.performItemClick(null, index, 0)
        settle()
    }

    // ---- the server stand-in, as another device of the same user sees it ----

    private fun post(sessions: JsonArray = JsonArray(), download: List<Int> = emptyList()): JsonArray {
        // The ids are joined into JSON by hand: download of 3 and 5 gives [{"pk":3},{"pk":5}], and
        // an empty list gives [].
        val ids = download.joinToString(",", "[", "]") { """{"pk":$it}""" }
        // Both JSON values are URL-encoded into one form body; the reply's detail array holds the
        // sessions asked for in download_ids.
        val c = call("/api/rv2/gk_session/", token, "POST",
            "revision=2&download_ids=${URLEncoder.encode(ids, "UTF-8")}&uploaded_sessions=${URLEncoder.encode(sessions.toString(), "UTF-8")}")
        return JsonParser.parseString(c.inputStream.reader().readText()).asJsonObject.getAsJsonArray("detail")
    }

    private fun serverTitles(): List<String> {
        val c = call("/api/rv2/gk_session/", token)
        // A GET lists every pk this user has on the server, and post then downloads them all by
        // pk.
        val pks = JsonParser.parseString(c.inputStream.reader().readText()).asJsonObject.getAsJsonArray("session_list").map { it.asJsonObject["pk"].asInt }
        // Sorted, so comparisons don't depend on the order the server returns.
        return post(download = pks).map { it.asJsonObject["title"].asString }.sorted()
    }

    /**
     * pk defaults to -1, which these tests use for a session never uploaded, while 7, 8 or 99
     * stand for server pks. Drills are looked up by key, and !! throws for a key the bundled data
     * lacks.
     */
    private fun session(title: String, pk: Int = -1, vararg drills: Int) = Session().apply {
        this.title = title
        this.pk = pk
        programme = FootballDataStore.programmes[1]
        ageLevel = FootballDataStore.ageLevels[1]
        updatedDate = Date()
        this.drills = drills.map { FootballDataStore.drills[it]!! }.toMutableList()
    }

    // ---- jobs ----

    @Test
    fun browseSyncsWithServerAndPullToRefreshBringsNewOnes() {
        // The second session carries a pk the server doesn't know, so after the first sync it is
        // gone from the list and the server, while the pk -1 one has been uploaded.
        open(session("Monday keepers"), session("Deleted on the tablet", 99))
        assertEquals(listOf("Monday keepers"), serverTitles())
        assertEquals(listOf("Monday keepers"), rows(sessionsTab()))
        assertEquals("Community Level", rows(sessionsTab(), R.id.description).single())

        // Posted as another device would, with pk -1 for a new session, so the tab only shows it
        // after it asks the server again.
        post(JsonArray().apply { add(JsonObject().apply { addProperty("pk", -1); addProperty("title", "From the tablet"); addProperty("updatedDate", "Jan 5, 2020 10:00:00 AM") }) })
        (sessionsTab() as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        until("the refreshed list") { rows(sessionsTab()).size == 2 }
        // The first session was dated now and the posted one in 2020, so newest first puts the
        // posted one second.
        assertEquals("newest first", listOf("Monday keepers", "From the tablet"), rows(sessionsTab()))
        assertEquals("5 January 2020, 10:00", rows(sessionsTab(), R.id.date)[1])
        screenshot(main, "sessions-list")
    }

    @Test
    fun deleteBySwipeAndFromTheMenuReachTheServerOnTheNextSync() {
        open(session("Monday keepers"), session("Tuesday crosses"))
        assertEquals(2, serverTitles().size)
        val list = sessionsTab()
        val swiped = rows(list)[0]
        // The row leaves the list at once, but the session stays in SessionHolder with delete set,
        // and the server keeps both until a sync sends the delete.
        swipeAway(list, 0)
        assertEquals(1, rows(list).size)
        assertTrue(SessionHolder.sessions.single { it.title == swiped }.delete)
        assertEquals(2, serverTitles().size)

        // With the swiped row gone, the remaining session is at position 0.
        tap(list, 0)
        // The delete action is driven through a RoboMenuItem rather than by opening the toolbar
        // menu.
        top<SessionDetailFragment>().onOptionsItemSelected(RoboMenuItem(R.id.delete))
        confirm()
        // Back on the tab, which syncs as it comes back.
        until("the deletes on the server") { serverTitles().isEmpty() }
        assertEquals(emptyList<String>(), rows(sessionsTab()))
    }

    @Test
    fun searchFindsSessionsByTitleAndOpensOne() {
        open(session("Monday keepers"), session("Tuesday crosses"), session("Monday distribution"))
        // Clicking the search view's own button is what puts SessionSearchFragment on top.
        main.searchView.findViewById<View>(androidx.appcompat.R.id.search_button).performClick()
        val search = top<SessionSearchFragment>()
        // Lower-case "mon" finds both Monday titles, so matching ignores case; passing false
        // changes the query without submitting it.
        main.searchView.setQuery("mon", false)
        until("the results") { rows(search).size == 2 }
        assertEquals(setOf("Monday keepers", "Monday distribution"), rows(search).toSet())
        main.searchView.setQuery("Tue", false)
        until("the results") { rows(search) == listOf("Tuesday crosses") }
        tap(search, 0)
        assertEquals("Tuesday crosses", top<SessionDetailFragment>().headerTitle.text)
    }

    @Test
    fun theFabCreatesASessionThroughProgrammeAndFormAndLogsTheEvent() {
        open()
        // The tab's FAB opens the programme picker, the first step of creating a session.
        sessionsTab().fab.performClick()
        val picker = top<ProgrammeListFragment>()
        assertEquals(listOf("Community Level", "Advanced Pathways"), rows(picker, R.id.tv_title))
        picker.onOptionsItemSelected(RoboMenuItem(R.id.info))
        val info = top<ProgrammeDescriptionsFragment>()
        assertEquals(listOf("Community Level", "Advanced Pathways"), rows(info, R.id.tv_header))
        assertEquals("Sessions for community clubs and schools.", rows(info, R.id.tv_content)[0])
        // Back pops the descriptions screen, so the picker is fetched again rather than reused.
        main.onBackPressed()
        tap(top<ProgrammeListFragment>(), 1)

        val form = top<SessionCreateFragment>()
        // The form's FAB stays disabled until the title and both pickers are filled, and is
        // checked again after the last pick.
        assertFalse(form.fab.isEnabled)
        // Child 0 of the form is the title field; rows 1 and 2 each open an options list.
        form.recycler.getChildAt(0).findViewById<EditText>(R.id.et_value).setText("Saturday shot stopping")
        tap(form, 1)
        pick("U13-U16")
        tap(form, 2)
        pick("U14 Foundation")
        assertTrue(form.fab.isEnabled)
        // Earlier log lines are cleared so that only what the submit logs is counted.
        ShadowLog.clear()
        form.fab.performClick()
        val detail = top<SessionDetailFragment>()
        assertEquals(listOf("Saturday shot stopping", "Advanced Pathways", "U13-U16", "U14 Foundation"),
            listOf(detail.headerTitle, detail.headerDetail1, detail.headerDetail2, detail.headerDetail3).map { it.text.toString() })
        // Firebase measurement is off under Robolectric; the app logs each event it sends.
        assertEquals(listOf("gk_session_report"), Analytics.events)
        // Three backs close the detail, the form and the picker, back to the tab, which syncs on
        // return and uploads the new session.
        repeat(3) { main.onBackPressed(); settle() }
        until("the new session uploaded") { serverTitles() == listOf("Saturday shot stopping") }
        // A 1970 date here would mean the list showed a zero timestamp for the new session.
        assertFalse(rows(sessionsTab(), R.id.date).single().contains("1970"))
    }

    @Test
    fun aSessionOpensFromTheListAndItsNoteIsEditedAndSaved() {
        // Drills 1 and 25 fill four rows, because the detail shows a phase header row above each
        // drill.
        open(session("Monday keepers", -1, 1, 25))
        tap(sessionsTab(), 0)
        val detail = top<SessionDetailFragment>()
        assertEquals("Monday keepers", detail.headerTitle.text)
        assertEquals(listOf("Warm up", "Warm up handling 1", "Technical practice", "Low dives drill 1"), rows(detail, R.id.tv_title))
        detail.btnNote.performClick()
        val editor = top<NoteEditorFragment>()
        editor.requireView().findViewById<EditText>(R.id.et_note).setText("Bring the rebound boards")
        editor.requireView().findViewById<View>(R.id.fab).performClick()
        settle()
        // The note button takes the accent colour once the session has a note.
        assertEquals(main.getColor(R.color.colorAccent), detail.btnNote.currentTextColor)
        screenshot(main, "session-detail")
        // Pausing and stopping make the activity write the sessions file, which is then read back
        // with the same file manager.
        controller.pause().stop()
        val saved = SessionHolder.fileManager.load(Array<Session>::class.java, "sessions_$email.json").single()
        assertEquals("Bring the rebound boards", saved.noteObject.text)
    }

    @Test
    fun drillsAreAddedThroughThemePhaseListAndDrillDetail() {
        // A plan is bought so that the drill detail shows its add FAB, which the free user's test
        // sees hidden.
        open(session("Monday keepers"), plan = "subs_optimum_yearly")
        tap(sessionsTab(), 0)
        val detail = top<SessionDetailFragment>()
        detail.fab.performClick()
        // The detail's FAB opens a list of themes; picking one leads to its phases, listed in
        // alphabetical order.
        pick("Low dives")
        val phases = top<PhaseListFragment>()
        assertEquals(listOf("COOL DOWN", "GAME RELATED", "TECHNICAL PRACTICE", "WARM UP"), rows(phases, R.id.tv_title))
        tap(phases, rows(phases, R.id.tv_title).indexOf("WARM UP"))
        val drills = top<DrillListFragment>()
        val row = rows(drills, R.id.tv_title).indexOf("Warm up handling 1")
        // The drill's row is found by its title because the list order is not fixed by this test.
        tap(drills, row)
        val drill = top<SessionDrillDetailFragment>()
        assertEquals(View.VISIBLE, drill.fab.visibility)
        drill.fab.performClick()
        settle()
        // The added marker on the same row confirms the add before leaving the drill list.
        assertEquals(View.VISIBLE, drills.recycler.getChildAt(row).findViewById<View>(R.id.tv_added).visibility)
        // The drill list's own FAB goes back to the session detail.
        drills.fab.performClick()
        settle()
        assertEquals(listOf("Warm up", "Warm up handling 1"), rows(top<SessionDetailFragment>(), R.id.tv_title))
        val saved = SessionHolder.fileManager.load(Array<Session>::class.java, "sessions_$email.json").single()
        // Warm up handling 1 is drill 25, and the header row is not stored, so the saved session
        // holds that one drill.
        assertEquals(listOf(25), saved.drills.map { it.pk })
    }

    @Test
    fun aFreeUserOpensADrillOfTheSessionAfterTheAdAndRemovesOneBySwiping() {
        // No plan is bought, so the user is free.
        open(session("Monday keepers", -1, 1, 25))
        tap(sessionsTab(), 0)
        val detail = top<SessionDetailFragment>()
        // Row 1 is the first drill under its header; a free user first gets a dialog offering the
        // ad.
        tap(detail, 1)
        assertEquals(main.getString(R.string.rewarded_ad_watch_video),
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).text)
        confirm() // watch the video
        // Pausing and resuming the activity is how the ad's screen going away is simulated, after
        // which the drill opens.
        controller.pause().resume() // the ad's screen closes
        val drill = top<SessionDrillDetailFragment>()
        assertEquals("Warm up handling 1", main.title)
        // Opened from a session's own list, the drill shows no add FAB, for free users and
        // subscribers alike.
        assertEquals(View.GONE, drill.fab.visibility)
        main.onBackPressed()
        settle()
        // Row 3 is the only drill under its phase, so swiping it away also removes that phase's
        // header.
        swipeAway(detail, 3)
        assertEquals(listOf("Warm up", "Warm up handling 1"), rows(detail, R.id.tv_title))
        val saved = SessionHolder.fileManager.load(Array<Session>::class.java, "sessions_$email.json").single()
        // Drill 1 is gone from the saved file, leaving drill 25.
        assertEquals(listOf(25), saved.drills.map { it.pk })
    }

    @Test
    fun aSubscriberOpensADrillOfTheSessionAtOnce() {
        // With a plan, the tap opens the drill at once, with no ad dialog.
        open(session("Monday keepers", -1, 25), plan = "subs_optimum_yearly")
        tap(sessionsTab(), 0)
        tap(top<SessionDetailFragment>(), 1)
        assertEquals(View.GONE, top<SessionDrillDetailFragment>().fab.visibility)
        assertEquals("Warm up handling 1", main.title)
    }

    // ---- rules ----

    @Test
    fun theSyncReplyKeepsNeverUploadedSessionsAndFlagsPendingDeletes() {
        // The file is empty, so the sessions below live only in memory when the reply is handled.
        open()
        val uploaded = session("Uploaded").apply { noteObject.text = "kept note" }
        val offline = session("Made while the reply was on its way")
        // Held locally with pk 7 and then marked for deletion, while the reply below still returns
        // pk 7.
        val gone = session("Deleted here", 7)
        SessionHolder.sessions.addAll(listOf(uploaded, offline, gone))
        SessionHolder.markForDeletion(gone)
        // The same title as the local uploaded session but with the server's pk, as a reply to its
        // upload would carry.
        val serverCopy = session("Uploaded", 8)
        // The handler is called directly with a successful reply, so the server's contents are
        // fixed by the test instead of by a network sync.
        app.session.list.SessionsResponseHandler(sessionsTab()).onResult(true, "", arrayOf(serverCopy, session("Deleted here", 7)))
        settle()
        // The uploaded session takes pk 8, the offline one keeps -1, and pk 7 is kept so the next
        // sync can delete it on the server.
        assertEquals(setOf(8, -1, 7), SessionHolder.sessions.map { it.pk }.toSet())
        assertEquals("kept note", SessionHolder.sessions.single { it.pk == 8 }.noteObject.text)
        // The pending delete has become the session's delete flag, which is why pendingDeletes is
        // empty afterwards.
        assertTrue(SessionHolder.sessions.single { it.pk == 7 }.delete)
        assertTrue(SessionHolder.pendingDeletes.isEmpty())
        // Sessions flagged for deletion are not listed, so only two rows show.
        assertEquals(listOf("Made while the reply was on its way", "Uploaded"), rows(sessionsTab()).sorted())
    }

    @Test
    fun aNewSessionNeedsATitleNoLiveSessionHas() {
        open(session("Monday keepers"))
        val again = session("Monday keepers").also { SessionHolder.session = it }
        // The submit listener is called directly with a bare View, because only its click logic is
        // under test.
        SessionCreateFragment.SessionSubmitListener(main, again).onClick(View(main))
        assertEquals(main.getString(R.string.session_has_been_created), ShadowToast.getTextOfLatestToast())
        // The count stays at one, so a title held by a live session is not added again.
        assertEquals(1, SessionHolder.sessions.size)

        // Once the only session is marked for deletion its title no longer counts, so the same
        // submit adds a second session and opens its detail.
        SessionHolder.markForDeletion(SessionHolder.sessions.single())
        SessionCreateFragment.SessionSubmitListener(main, again).onClick(View(main))
        assertEquals(2, SessionHolder.sessions.size)
        assertEquals("Monday keepers", top<SessionDetailFragment>().headerTitle.text)
    }

}
