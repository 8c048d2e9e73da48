/*
 * Drives the app's reports flow end to end on the main activity under Robolectric. Each test first
 * calls home(), which resets the current report and keeps the activity controller. It then moves
 * between screens by clicking rows, buttons and menu items, and waits on opened(), which polls the
 * last visible fragment of the activity. The helpers build on one another: newReport fills the
 * player form, completeReport scores and comments that report, and generate captures the report
 * page and waits for the server's answer. ServerStandIn fields, set just before an action, make
 * the next server call fail or cap how many reports are allowed.
 */
package app.test

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.*
import android.view.*
import android.widget.*
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.*
import androidx.recyclerview.widget.*
import androidx.viewpager.widget.ViewPager
import app.ads.rewarded.PurchaseManager
import app.club.*
import app.form.*
import app.fragment.FragmentHelper
import app.loader.*
import app.question.slide.SlideQuestionFragment
import app.report.ui.*
import app.subscription.*
import app.ui.pages.MainPagerFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.model.*
import com.qualelia.footballsession.view.MainActivity
import java.io.*
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.OkHttpClient
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.*
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.*
import retrofit2.Retrofit
import stubs.server.ServerStandIn

/** The Reports tab and the clubs, from the home screen's bottom navigation. */
class ReportTest : AppTest() {
    /**
     * Kept so tests can recreate, pause and resume the activity; after a recreate, main must be
     * read from it again.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var main: MainActivity

    /**
     * Replaces the shared current report with a fresh source before the activity opens, so every
     * test starts with an empty one; every other helper reads main, so this runs first.
     */
    private fun home(freePackage: String = "") {
        ReportManager.currentReport = ReportSource()
        controller = openHome(freePackage)
        main = controller.get()
    }

    /**
     * Clicks the bottom navigation's report item and waits until the home fragment's report
     * fragment is resumed; that same fragment hosts the pending list and the completed tab.
     */
    private fun reports(): ReportMainFragment {
        val home = main.drawerHelper.homeFragment
        home.requireView().findViewById<BottomNavigationView>(R.id.nav_view).findViewById<View>(R.id.navigation_report).performClick()
        waitFor("the reports tab") { home.reportFragment.isResumed }
        return home.reportFragment
    }

    /**
     * Selects the tab at index 1 and returns its fragment; first throws if that fragment has not
     * been added to the hub's child manager.
     */
    private fun completedTab(hub: ReportMainFragment): SubmittedReportListFragment {
        hub.requireView().findViewById<TabLayout>(R.id.tb_report_main).getTabAt(1)!!.select()
        return hub.childFragmentManager.fragments.first { it is SubmittedReportListFragment } as SubmittedReportListFragment
    }

    /**
     * The button is found as the hub root's child at index 1, not by id, so reordering that
     * layout's children changes what gets clicked.
     */
    private fun hubButton() = (reports().requireView() as ViewGroup).getChildAt(1)

    /**
     * The top screen is the last visible fragment in the activity's manager; last throws when none
     * is visible.
     */
    private fun top() = main.supportFragmentManager.fragments.last { it.isVisible }

    /**
     * reified lets the type test run inside the wait; the returned value comes from a second top()
     * call after the wait ends.
     */
    private inline fun <reified T : Fragment> opened(): T {
        waitFor("${T::class.simpleName}") { top() is T }
        return top() as T
    }

    private fun text(list: RecyclerView, position: Int, id: Int) = row(list, position).findViewById<TextView>(id).text.toString()

    /**
     * The row is clicked inside the fragment's view with the id list, so only screens laid out
     * that way can be tapped.
     */
    private fun tap(f: Fragment, position: Int) {
        row(f.requireView().findViewById(R.id.list), position).performClick()
        waitFor("the tap") { true }
    }

    /**
     * Back goes through the activity, so the fragment back stack and any back handling of the top
     * screen both apply.
     */
    private fun back() {
        main.onBackPressed()
        waitFor("back") { true }
    }

    /** Waits, the main looper not run, until [api]'s calls are answered: their results wait there for the next step. */
    private fun answered(api: Retrofit) {
        // The call factory is cast to OkHttpClient; its dispatcher counts the calls still in
        // flight.
        val calls = (api.callFactory() as OkHttpClient).dispatcher()
        // Polls up to 500 times, 20 ms apart (about ten seconds), and then returns whether or not
        // the calls finished.
        repeat(500) { if (calls.runningCallsCount() > 0) Thread.sleep(20) }
    }

    /**
     * Advances the main looper's clock by the given seconds, running the posted and delayed work
     * that falls due in that time.
     */
    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Null when no dialog has been shown yet or the latest one is not an AlertDialog; reads the
     * standard message view.
     */
    private fun dialogText() = (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    private fun dialogButton(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        waitFor("the button's action") { true }
    }

    /**
     * A swipe alone does not remove the row: a confirmation dialog must show, and its positive
     * button accepts.
     */
    private fun swipeAway(list: BaseListFragment<*>, position: Int) {
        swipe(list, position)
        waitFor("the confirm dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        dialogButton(AlertDialog.BUTTON_POSITIVE)
    }

    /**
     * Tapping the form row at position opens the options screen. performItemClick with an
     * adapter-built view fires the list's item listener; option 0 is the default.
     */
    private fun pick(position: Int, option: Int = 0) {
        tap(opened<NewReportFragment>(), position)
        val options = opened<OptionsFragment>().requireView().findViewById<ListView>(R.id.list)
        options.performItemClick(options.adapter.getView(option, null, options), option, 0)
    }

    /** From the hub's button to a filled player form of the Initial type. */
    private fun newReport(player: String = "Alex Keeper"): NewReportFragment {
        hubButton().performClick()
        // Type row 0 is the one without a lock icon, so it opens the form rather than the purchase
        // screen.
        tap(opened<SelectReportTypeFragment>(), 0)
        row(opened<NewReportFragment>().recycler, 0).findViewById<EditText>(R.id.et_value).setText(player)
        // Row 0 holds the player name; rows 1 to 3 each get their first option.
        for (position in 1..3) pick(position)
        return opened()
    }

    private fun slide(q: ReportQuestionFragment, index: Int): Fragment {
        val pager = q.requireView().findViewById<ViewPager>(R.id.vp_slides)
        pager.currentItem = index
        // FragmentPagerAdapter tags each page fragment "android:switcher:<pager id>:<index>", so
        // the slide can be looked up once it exists.
        val tag = "android:switcher:${pager.id}:$index"
        // Setting currentItem creates the page only once the looper runs, so the wait ends when
        // that page has a view.
        waitFor("slide $index") { q.childFragmentManager.findFragmentByTag(tag)?.view != null }
        return q.childFragmentManager.findFragmentByTag(tag)!!
    }

    /** Scores each question 20 × its corner's pk, writes the comment on its slide. */
    private fun completeReport(): ReportDetailFragment {
        // The fab creates the report and opens its detail screen.
        newReport().fab.performClick()
        // Scores are set on the question models directly, not through the slides; a question whose
        // corner has four_corner 3 scores 60. The !! throws if either field is null.
        ReportManager.currentReport.questions.forEach { it.score = 20 * it.segment_!!.four_corner!! }
        // Row 4 follows the four corner rows; the question screen it opens shows a comment field
        // on its current slide.
        tap(opened<ReportDetailFragment>(), 4)
        val q = opened<ReportQuestionFragment>()
        slide(q, q.requireView().findViewById<ViewPager>(R.id.vp_slides).currentItem).requireView()
            .findViewById<EditText>(R.id.et_comment).setText("Brave and quick")
        // Leaving the question screen returns to the detail screen, which is what this returns.
        back()
        return opened()
    }

    private fun generate(detail: ReportDetailFragment): ReportFragment {
        var generate: ReportFragment? = null
        // The ReportFragment only exists after the fab click, so a callback registered first
        // captures it when its view is created. false limits the callback to this manager's own
        // fragments, not nested ones.
        main.supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, state: Bundle?) { if (f is ReportFragment) generate = f }
        }, false)
        detail.fab.performClick()
        // Waits for the fragment's flag, then idles four seconds so posted work after the answer,
        // such as animations, can run.
        waitFor("the server's answer") { generate?.responseReceived == true }
        idleFor(4)
        return generate!!
    }

    /** A report submitted earlier, its source as the app sends it. */
    private fun serverReport(type: Int, player: String) {
        // Builds a complete source: the given type, the second age group and position, the first
        // option of both physio fields, and the questions matching that combination.
        val source = ReportSource().apply {
            reportType = FootballDataStore.reportTypes[type]
            ageGroup = FootballDataStore.ageGroups[1]
            position = FootballDataStore.positions[1]
            this.player = Player().apply { name = player }
            for (p in listOf(Physio.BODY_HEIGHT, Physio.BODY_SHAPE)) playerPhysio[p] = FootballDataStore.physios[p]!!.options[0].toString()
            setQuestions(FootballDataStore.findQuestions(this))
            // Scores follow the question index; with 16 questions they run from 10 to 25, the
            // range the clone test checks.
            questions.forEachIndexed { i, q -> q.score = 10 + i }
            comment.text = "Sharp"
            submitted = true
        }
        var done = false
        // done takes the tag of each progress call, so the wait ends on the first callback whose
        // tag is true.
        FootballApi.reportApi.submitReport(source, object : FootballApi.ResultCallback<ReportResult>() {
            override fun onProgress(tag: Boolean, message: String, data: ReportResult?, progress: Int) { done = tag }
        })
        waitFor("the report on the server") { done }
    }

    @Test
    fun hubPendingCompletedAndSearch() {
        home()
        // Two reports are on the server before the tab opens, so the completed list loads with two
        // rows.
        serverReport(1, "Alice Keeper")
        serverReport(1, "Bob Stopper")
        val completed = completedTab(reports())
        waitFor("the completed reports") { completed.adapter?.itemCount == 2 }
        serverReport(1, "Carla Gloves")
        // Calls the refresh handler directly instead of a pull gesture; the third report submitted
        // just before should appear.
        completed.onRefresh()
        waitFor("the refreshed list") { completed.adapter?.itemCount == 3 }
        // Compared as a set because the row order comes from the server.
        assertEquals(setOf("Alice Keeper", "Bob Stopper", "Carla Gloves"), (0..2).map { text(completed.recycler, it, R.id.tv_report_player_name) }.toSet())

        // Clicking the search view's search button opens the search list screen.
        main.searchView.findViewById<View>(androidx.appcompat.R.id.search_button).performClick()
        val search = opened<ReportListFragment>()
        // submit is false, so the list must filter on the text alone; "bo" leaves one of the three
        // names.
        main.searchView.setQuery("bo", false)
        waitFor("the filtered list") { search.adapter?.itemCount == 1 }
        assertEquals("Bob Stopper", text(search.recycler, 0, R.id.tv_report_player_name))
        screenshot(main, "report-search")
    }

    @Test
    fun newReportTypeInfoAndRequiredFields() {
        home()
        hubButton().performClick()
        val types = opened<SelectReportTypeFragment>()
        // Only the second type row shows its lock icon.
        assertEquals(listOf(View.GONE, View.VISIBLE, View.GONE), (0..2).map { row(types.recycler, it).findViewById<View>(R.id.iv_lock).visibility })
        types.onOptionsItemSelected(RoboMenuItem(R.id.info))
        assertEquals("The optimum report covers the four corners.", text(opened<ReportTypeInfoFragment>().recycler, 1, R.id.tv_content))
        back()
        // Tapping the locked type opens the purchase screen instead of the form.
        tap(opened<SelectReportTypeFragment>(), 1)
        opened<PurchaseDetail>()
        back()
        tap(opened<SelectReportTypeFragment>(), 0)

        val form = opened<NewReportFragment>()
        // The fab stays disabled until the name and all three option rows are set; it is still
        // disabled after rows 1 and 2.
        assertFalse(form.fab.isEnabled)
        row(form.recycler, 0).findViewById<EditText>(R.id.et_value).setText("Alex Keeper")
        pick(1)
        pick(2)
        assertFalse(opened<NewReportFragment>().fab.isEnabled)
        // Option index 1 on row 3 both enables the fab and shows as "U13-U16".
        pick(3, 1)
        assertTrue(opened<NewReportFragment>().fab.isEnabled)
        assertEquals("U13-U16", text(form.recycler, 3, R.id.tv_value))
        screenshot(main, "report-new")
        form.fab.performClick()
        opened<ReportDetailFragment>()
        val report = ReportManager.reports.single()
        assertEquals(listOf("Alex Keeper", "Initial", "U13-U16", "Goalkeeper"),
            listOf(report.player?.name, report.reportType?.title, report.ageGroup?.title, report.position?.title))
        // The Initial type for this age group and position has 16 questions.
        assertEquals(16, report.questions.size)
    }

    @Test
    fun clubsChosenCreatedLimitedAndDeleted() {
        home()
        val form = newReport()
        val saved = AtomicInteger()
        // Four clubs are saved through the API, bypassing the screens. The AtomicInteger counts
        // success callbacks until all four have run.
        repeat(4) { i -> FootballApi.clubApi.saveClub(Club().apply { title = "Club $i"; color = "#1E88E5" }, object : FootballApi.ResultCallback<Int>() {
            override fun onSuccess(tag: Boolean, message: String, data: Int?) { saved.incrementAndGet() }
        }) }
        waitFor("four clubs saved") { saved.get() == 4 }
        // Row 4 of the form is the club row.
        tap(form, 4)
        val clubs = opened<SelectClubFragment>()
        waitFor("the club list") { clubs.adapter?.itemCount == 4 && clubs.fab.isEnabled }

        clubs.fab.performClick()
        val logo = opened<LogoPickerFragment>()
        assertFalse(logo.fab.isEnabled)
        // Encodes a blank 300 by 300 PNG and registers it behind a content URI, so reading that
        // URI returns these bytes.
        val bytes = ByteArrayOutputStream().also { Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val uri = Uri.parse("content://media/external/images/7")
        shadowOf(main.contentResolver).registerInputStreamSupplier(uri) { bytes.inputStream() }
        // Clicking the image starts an activity for result; the test answers it with RESULT_OK and
        // the URI, as a gallery pick would, and the fab is enabled once the logo loads.
        fun pickLogo(logo: LogoPickerFragment) {
            logo.ivImage.performClick()
            shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
            waitFor("the picked logo") { logo.fab.isEnabled }
            logo.fab.performClick()
        }
        pickLogo(logo)
        val name = opened<ClubNameFragment>()
        assertFalse(name.fab.isEnabled)
        name.input.setText("Town FC")
        name.fab.performClick()
        val email = opened<EmailFragment>()
        email.input.setText("coach@town.example")
        email.fab.performClick()
        val colour = opened<ColorPickerFragment>()
        assertFalse(colour.fab.isEnabled)
        // Picking colour row 3 enables the fab, and the click saves the club.
        row(colour.list, 3).performClick()
        colour.fab.performClick()
        // The save returns to the club list, which now has five rows; the new club is last.
        waitFor("the saved club") { clubs.isVisible && clubs.adapter?.itemCount == 5 }
        val club = clubs.adapter!!.items[4]
        assertEquals(listOf("Town FC", "coach@town.example"), listOf(club.title, club.email))
        // The colour is stored as uppercase six-digit hex, and the logo as a server path.
        assertTrue(club.color!!.matches(Regex("#[0-9A-F]{6}")) && club.logo!!.startsWith("/media/clubs/"))
        screenshot(main, "report-clubs")
        // With five clubs, the fab does not start the flow: the list stays on top and a dialog
        // shows.
        clubs.fab.performClick()
        assertTrue(top() is SelectClubFragment && ShadowDialog.getLatestDialog().isShowing)
        dialogButton(AlertDialog.BUTTON_POSITIVE)

        // Tapping a club selects it for the report and returns to the form, which shows its title.
        tap(clubs, 4)
        opened<NewReportFragment>()
        assertEquals("Town FC", text(form.recycler, 4, R.id.tv_value))
        assertEquals("Town FC", ReportManager.currentReport.club?.title)
        tap(form, 4)
        waitFor("the club list") { top() == clubs && clubs.adapter?.itemCount == 5 }
        // Deleting the first club drops the count to four, so the fab opens the flow again.
        swipeAway(clubs, 0)
        waitFor("the club deleted") { clubs.adapter?.itemCount == 4 }
        clubs.fab.performClick()

        // A save that fails once the user has left the club list still says so.
        pickLogo(opened())
        opened<ClubNameFragment>().apply { input.setText("Away FC") }.fab.performClick()
        opened<EmailFragment>().fab.performClick()
        // Waits for earlier calls still running, so the failure set next hits the club save and
        // not one of them.
        answered(FootballApi.clubApi.retrofit)
        ServerStandIn.failNext = 500
        opened<ColorPickerFragment>().apply { row(list, 1).performClick() }.fab.performClick()
        // The save's 500 reply has arrived, but its callback is still queued on the looper; the
        // user goes back before it runs.
        answered(FootballApi.clubApi.retrofit)
        main.onBackPressed()
        // The error toast still shows, no dialog is left open, and the form is the top screen.
        waitFor("the failure") { ShadowToast.getTextOfLatestToast() == "Server error." }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(top() is NewReportFragment)
    }

    @Test
    fun pendingStatusAndDeleteByMenuOrSwipe() {
        home()
        newReport().fab.performClick()
        val detail = opened<ReportDetailFragment>()
        // Each of the four corner rows reads "0 of 4 answered" and the status row reads "Pending";
        // generating is not allowed yet.
        assertEquals(List(4) { "0 of 4 answered" } + "Pending", (0..4).map { text(detail.recycler, it, R.id.tv_completed) })
        assertFalse(detail.fab.isEnabled)
        // The delete menu removes the report and returns to the form; two backs leave that flow.
        detail.onOptionsItemSelected(RoboMenuItem(R.id.delete))
        opened<NewReportFragment>()
        waitFor("the report deleted") { ReportManager.reports.isEmpty() }
        repeat(2) { back() }

        newReport("Bea Keeper").fab.performClick()
        opened<ReportDetailFragment>()
        // Reports are saved as files in a folder named for the account.
        val folder = File(main.filesDir, "reports_coach@example.com")
        waitFor("the report saved") { folder.list()!!.size == 1 }
        repeat(3) { back() }
        val pending = reports().childFragmentManager.fragments.first { it is PendingReportFragment } as PendingReportFragment
        assertEquals("Bea Keeper", text(pending.recycler, 0, R.id.tv_report_player_name))
        screenshot(main, "report-pending")
        // Swiping the pending row deletes both the report in memory and its file.
        swipeAway(pending, 0)
        waitFor("the report and its file deleted") { ReportManager.reports.isEmpty() && folder.list()!!.isEmpty() }
        assertEquals(0, pending.adapter?.itemCount)
    }

    @Test
    fun answersWithIntroCommentHelpAndCompletionPrompt() {
        home()
        newReport().fab.performClick()
        // Row 1 opens the question screen at that corner's slides.
        tap(opened<ReportDetailFragment>(), 1)
        var q = opened<ReportQuestionFragment>()
        // Slide 7 is an intro slide showing a title and a definition rather than a question.
        val intro = slide(q, 7).requireView()
        assertEquals(listOf("Tactical", "Tactical skills of the goalkeeper."), listOf(R.id.tv_title, R.id.tv_definition).map { intro.findViewById<TextView>(it).text.toString() })
        slide(q, 9)
        q.onOptionsItemSelected(RoboMenuItem(R.id.help))
        val help = opened<HelpFragment>()
        val report = ReportManager.currentReport
        // The help page for the question on slide 9 shows "Positioning" and the blue-flag hint
        // found for question 4.
        assertEquals(listOf("Positioning", FootballDataStore.findBlueFlag(report.questions[4].segment_!!, report)?.hint), listOf(help.header, help.content))
        back()

        q = opened()
        val slides = q.requireView().findViewById<ViewPager>(R.id.vp_slides).adapter!!.count
        // 29 slides in all: 4, 8 and 16 before the last, which holds the comment.
        assertEquals(4 + 8 + 16 + 1, slides)
        for (i in 0 until slides - 1) (slide(q, i) as? SlideQuestionFragment)?.apply {
            // Sliders are set to 60 and other questions answered yes; the resulting set {60, 76}
            // shows a yes scores 76 here.
            if (sbScoreSlide.visibility == View.VISIBLE) sbScoreSlide.progress = 60 else tbYes.performClick()
        }
        assertEquals(setOf(60, 76), report.questions.map { it.score }.toSet())
        assertNull(ShadowDialog.getLatestDialog())
        slide(q, slides - 1).requireView().findViewById<EditText>(R.id.et_comment).setText("Brave and quick")
        assertEquals("Brave and quick", report.comment.text)
        // Moving from the comment slide back to the one before it shows the completion prompt.
        slide(q, slides - 2)
        val prompt = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(prompt.isShowing)
        dialogButton(AlertDialog.BUTTON_POSITIVE)
        slide(q, 0)
        // Going to slide 0 afterwards shows no new dialog; the latest is still the prompt.
        assertSame(prompt, ShadowDialog.getLatestDialog())
        slide(q, 2)
        idleFor(1)
        screenshot(main, "report-questions")

        back()
        val detail = opened<ReportDetailFragment>()
        // Every corner now reads "4 of 4 answered", the status reads "Completed", and generating
        // is enabled.
        assertEquals(List(4) { "4 of 4 answered" } + "Completed", (0..4).map { text(detail.recycler, it, R.id.tv_completed) })
        assertTrue(detail.fab.isEnabled)
        val folder = File(main.filesDir, "reports_coach@example.com")
        // The saved file gets the comment once the answers are written out.
        waitFor("the answers saved") { folder.listFiles()!!.singleOrNull()?.readText()?.contains("Brave and quick") == true }
    }

    /** A rotation recreates the help page before the home screen, as on each start, takes its place. */
    @Test
    fun helpDefaultsToWhiteAndSurvivesRecreate() {
        home()
        // The third argument is null, and the help page then uses a white background.
        FragmentHelper.showFragment(main, HelpFragment.newInstance("Four corners", "Each corner in turn.", null))
        val help = opened<HelpFragment>().requireView()
        assertEquals(Color.WHITE, (help.findViewById<View>(R.id.sv_help).background as ColorDrawable).color)
        controller.recreate()
        // recreate replaces the activity, so main is read again from the controller.
        main = controller.get()
        opened<MainPagerFragment>()
    }

    /** On a small screen: the rows below the fold start their animations only when scrolled in. */
    @Test
    @Config(qualifiers = "w320dp-h320dp-mdpi")
    fun generateScoresPostsDownloadsAndPassesAdGate() {
        // On a 320 by 320 dp screen the later corner rows start below the fold.
        home()
        val generate = generate(completeReport())
        // The four corners score 20, 40, 60 and 80, whose mean is the 50.0% shown.
        assertEquals("50.0%", generate.scoreBox.text)
        fun score(corner: Int) = generate.recycler.findViewHolderForAdapterPosition(corner)!!.itemView.findViewById<TextView>(R.id.tv_score).text.toString()
        assertEquals(listOf("20%", "40%"), (0..1).map(::score))
        waitFor("the rewarded ad offer") { ShadowDialog.getLatestDialog()?.isShowing == true }
        // Corner 3's row is bound only after scrolling; four seconds of looper time let its
        // animation reach "80%".
        generate.recycler.scrollToPosition(4)
        idleFor(4)
        assertEquals("80%", score(3))
        val pdf = ReportManager.cacheDir!!
        // The PDF is named after the report's result uuid and holds the overall score.
        assertEquals("player_report_${ReportManager.currentReport.result_uuid}.pdf", pdf.name)
        assertTrue(pdf.readText().contains("Overall score: 50.0"))
        screenshot(main, "report-generate")
        // Accepting the ad offer keeps the report page on top; the preview opens only after a
        // pause and resume.
        dialogButton(AlertDialog.BUTTON_POSITIVE)
        idleFor(1)
        assertTrue(top() is ReportFragment)
        controller.pause().resume()
        val preview = opened<ReportPdfFragment>()
        waitFor("the preview") { preview.pdfView.file == pdf }
        back()
        opened<ReportDetailFragment>()
    }

    @Test
    fun generateAtLimitOffersSubscriptionElseConnectionError() {
        home()
        val detail = completeReport()
        // A limit of 0 makes the server refuse, so the report gets no submitted date; the dialog's
        // positive button opens the subscription screen.
        ServerStandIn.reportLimit = 0
        generate(detail)
        waitFor("the maximum reports dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("You have reached the maximum number of reports.", dialogText())
        assertNull(ReportManager.currentReport.submittedDate)
        dialogButton(AlertDialog.BUTTON_POSITIVE)
        opened<SubscriptionFragment>()
        back()

        ServerStandIn.reportLimit = 3
        // With the limit back at 3, a one-time 500 produces the server error dialog and leaves the
        // detail screen on top.
        ServerStandIn.failNext = 500
        generate(opened())
        waitFor("the connection error") { dialogText() == "Server error." }
        opened<ReportDetailFragment>()
    }

    @Test
    fun submitRemovesReportAndPdfPopsAndLogs() {
        // Opens with a yearly subscription given free, so generating passes without the ad.
        home("subs_optimum_yearly")
        waitFor("the free package") { PurchaseManager.currentSubscription?.sku == "subs_optimum_yearly" }
        generate(completeReport())
        val preview = opened<ReportPdfFragment>()
        val pdf = ReportManager.cacheDir!!
        preview.fab.performClick()
        val submit = opened<ReportSubmitFragment>()
        // The first confirm fails; the button is enabled again and the second click submits.
        ServerStandIn.failNext = 500
        submit.btnConfirm.performClick()
        waitFor("the failure") { ShadowToast.getTextOfLatestToast() == "Server error." }
        assertTrue(submit.btnConfirm.isEnabled)
        submit.btnConfirm.performClick()
        // A successful submit pops every screen back to the home pager, and deletes the local
        // report, its file and the PDF.
        waitFor("the screens popped") { main.supportFragmentManager.backStackEntryCount == 0 && top() is MainPagerFragment }
        waitFor("the local report removed") { ReportManager.reports.isEmpty() && File(main.filesDir, "reports_coach@example.com").list()!!.isEmpty() }
        assertFalse(pdf.exists())
        // Exactly these two analytics events, in this order.
        assertEquals(listOf("gk_create_report", "gk_submit_report"), Analytics.events)
        val completed = completedTab(reports())
        waitFor("the submitted report listed") { completed.adapter?.itemCount == 1 }
    }

    @Test
    fun completedPdfEmailAndCloneWhenUnlocked() {
        home()
        serverReport(1, "Alex Keeper")
        serverReport(2, "Olly Optimum")
        val hub = reports()
        val completed = completedTab(hub)
        waitFor("the completed reports") { completed.adapter?.itemCount == 2 }
        // Records are found by player name because the server's order is not fixed.
        fun record(player: String) = completed.adapter!!.items.indexOfFirst { it.player_name == player }
        tap(completed, record("Alex Keeper"))
        var detail = opened<SubmittedReportPdfFragment>()
        // Waits until the PDF is loaded and its progress dialog is closed.
        waitFor("the PDF") { detail.pdfView.file != null && !detail.progressDialog.dialog.isShowing }
        assertTrue(detail.pdfView.file!!.readText().contains("Player: Alex Keeper"))

        detail.onOptionsItemSelected(RoboMenuItem(R.id.i_email))
        val assign = opened<PlayerAssignFragment>().requireView()
        val send = assign.findViewById<View>(R.id.fab)
        assertFalse(send.isEnabled)
        // An address without a dot after the @ keeps send disabled.
        assign.findViewById<EditText>(R.id.et_email).setText("alex@keeper")
        assertFalse(send.isEnabled)
        assign.findViewById<EditText>(R.id.et_email).setText("alex@keeper.example")
        send.performClick()
        waitFor("the email sent") { ShadowToast.getTextOfLatestToast() == "Email sent successfully." }
        detail = opened()
        // The sent address is stored on the completed record.
        assertEquals("alex@keeper.example", completed.adapter!!.items[record("Alex Keeper")].player_email)
        // Sent again, the reply coming after the user went back: it shows and takes no screen away.
        detail.onOptionsItemSelected(RoboMenuItem(R.id.i_email))
        opened<PlayerAssignFragment>().requireView().findViewById<View>(R.id.fab).performClick()
        // The reply has arrived, but its callback is still queued when back is pressed.
        answered(FootballApi.reportApi.retrofit)
        val toasts = ShadowToast.shownToastCount()
        main.onBackPressed()
        // The late reply adds one toast and leaves the PDF screen on top.
        waitFor("the late reply") { ShadowToast.shownToastCount() == toasts + 1 }
        assertSame(detail, top())

        detail.onOptionsItemSelected(RoboMenuItem(R.id.i_clone))
        val clone = opened<DuplicateReportFragment>()
        assertEquals("Alex Keeper", row(clone.recycler, 0).findViewById<EditText>(R.id.et_value).text.toString())
        clone.fab.performClick()
        opened<ReportDetailFragment>()
        val copy = ReportManager.reports.single()
        // The clone keeps the source's scores, 10 to 25, but drops its result uuid and comment.
        assertEquals((10 until 26).toList(), copy.questions.map { it.score })
        assertTrue(copy.result_uuid == null && copy.comment.text.isNullOrEmpty())

        // Three backs return to the home pager, and the completed tab reloads its two records.
        repeat(3) { back() }
        assertTrue(top() is MainPagerFragment)
        completedTab(hub)
        waitFor("the completed reports") { completed.isResumed && completed.adapter?.itemCount == 2 }
        tap(completed, record("Olly Optimum"))
        opened<SubmittedReportPdfFragment>().onOptionsItemSelected(RoboMenuItem(R.id.i_clone))
        // Cloning the report of the locked type opens the purchase screen instead.
        opened<PurchaseDetail>()
    }
}
