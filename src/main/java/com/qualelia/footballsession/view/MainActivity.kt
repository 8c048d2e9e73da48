/*
 * Main screen that first loads the shared football data, taken from a downloaded copy in the cache
 * directory or else from the bundled asset. It then loads the user's profile, reports, sessions
 * and practices from files whose names include the profile email, and only after that builds the
 * views, pager, drawer and search helpers and the billing manager. Back presses are routed by
 * which fragment is on top of the back stack, and the framework default is the fallback. Sessions
 * and practices are written back in onStop while a token is set, and the fragment lifecycle
 * callbacks registered in onCreate are removed in onDestroy.
 */
package com.qualelia.footballsession.view

import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentManager

import app.ads.BillingManager
import app.ads.rewarded.PurchaseManager
import app.fragment.DateTypeAdapter
import app.fragment.FragmentHelper
import app.fragment.FragmentTrackingCallback
import app.fragment.NavigationDrawerController
import app.fragment.SearchViewHelper
import app.loader.FootballDataStore
import app.loader.ReportManager
import app.loader.SessionHolder
import app.loader.SessionRecordManager
import app.loader.UserManager
import app.ui.pages.GuidanceFragment as GuidanceMain
import app.ui.pages.MainPagerFragment
import app.drill.detail.PracticeListFragment as PracticeListing
import app.report.ui.ReportListFragment as ReportList
import app.report.ui.ReportPdfFragment as ReportPDF
import app.report.ui.ReportFragment
import app.report.ui.ReportDetailFragment as ReportStatus
import app.report.ui.SubmittedReportPdfFragment as ReportView
import app.session.list.SessionDetailFragment as SessionDetail
import app.session.list.SessionSearchFragment as SessionSearch

import com.google.android.material.navigation.NavigationView
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.model.PracticeId
import com.qualelia.footballsession.model.ReportSource
import com.qualelia.footballsession.model.Session
import com.qualelia.footballsession.view.custom_view.CustomToolbar

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.util.Date

class MainActivity : AppCompatActivity() {
    lateinit var toolbar: CustomToolbar
    lateinit var searchView: SearchView
    lateinit var navigationView: NavigationView
    lateinit var drawerLayout: DrawerLayout
    lateinit var drawerHelper: NavigationDrawerController
    lateinit var searchHelper: SearchViewHelper

    lateinit var billingManager: BillingManager
    private val trackingCallback = FragmentTrackingCallback(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // loading ...  datas
        val file = File(App.appContext?.cacheDir, "datas_gk_en_v001.json")
        // The downloaded copy in the cache directory takes precedence, and the bundled asset of
        // the same name is the fallback.
        val stream: InputStream = if (file.exists()) {
            FileInputStream(file)
        } else {
            App.appContext?.assets!!.open("datas_gk_en_v001.json")
        }
        Log.d("-----", if (file.exists()) "Reading downloaded data from disk..." else "Reading default data...")
        stream.use {
            BufferedReader(InputStreamReader(it)).use { reader ->
                val builder = StringBuilder()
                // readLine drops line terminators, so the lines are joined with no separators
                // between them; JSON still parses because line breaks there are only whitespace.
                var line: String? = reader.readLine()
                while (line != null) {
                    builder.append(line)
                    line = reader.readLine()
                }

                Log.d("-----", "Reading data DONE: " + builder.length)
                Log.d("-----", builder.toString())

                // The text is handed over only after the whole file is read, and both use blocks
                // close their readers even if reading throws.
                FootballDataStore.onDownloaded(builder.toString())
            }
        }

        // The profile file name is built from the email of the profile held before loading. A
        // loaded profile replaces it only when loadProfile returns non-null, and every file name
        // after this uses the email of whichever profile is then current.
        UserManager.profileFileName = "profile_${UserManager.profile.email}.json"
        val profile = UserManager.loadProfile()
        profile?.let {
            UserManager.profile = it
        }

        // Reports are stored one JSON file per report in a per-email folder under filesDir. The
        // folder is created on first run, so listing it normally yields an empty array.
        val reportsFolder = "reports_${UserManager.profile.email}"
        ReportManager.folderName = reportsFolder
        val diskManager = ReportManager.store
        val list = ArrayList<ReportSource>()
        val path = App.appContext?.filesDir?.path
        val reportsDir = File(path, reportsFolder)
        if (!reportsDir.exists()) {
            reportsDir.mkdirs()
        }
        val files = reportsDir.listFiles()
        var reader: BufferedReader? = null
        if (files != null) {
            // Each file is parsed on its own, and an IO or JSON syntax error is logged before that
            // file is skipped. One damaged report therefore does not stop the rest from loading.
            for (reportFile in files) {
                try {
                    reader = BufferedReader(FileReader(reportFile))
                    val gsonBuilder = GsonBuilder()
                    // Date fields are read through DateTypeAdapter instead of Gson's default date
                    // handling.
                    gsonBuilder.registerTypeAdapter(Date::class.java, DateTypeAdapter())
                    // An empty file parses to null and is skipped.
                    gsonBuilder.create().fromJson(reader, ReportSource::class.java)?.let { list.add(it) }
                    Log.d("--DiskManager", "~~" + diskManager.tag + " item loading Ok" + list)
                } catch (e: IOException) {
                    e.printStackTrace()
                    Log.d("--DiskManager", "~~" + diskManager.tag + " item loading NOT Ok")
                } catch (e: JsonSyntaxException) {
                    e.printStackTrace()
                    Log.d("--DiskManager", "~~" + diskManager.tag + " item loading NOT Ok")
                } finally {
                    reader?.close()
                }
            }
        }
        // The list replaces the manager's reports wholesale, so nothing loaded earlier is kept.
        ReportManager.reports = list

        val sessionsFile = "sessions_${UserManager.profile.email}.json"
        SessionHolder.fileName = sessionsFile
        // toMutableSet keeps the loaded order and drops any entry equal to an earlier one.
        SessionHolder.sessions = SessionHolder.fileManager.load(Array<Session>::class.java, sessionsFile).toMutableSet()

        val practicesFile = "practices_${UserManager.profile.email}.json"
        SessionRecordManager.fileName = practicesFile
        SessionRecordManager.sessions = SessionRecordManager.store.load(Array<PracticeId>::class.java, practicesFile).toMutableSet()

        // Views are looked up before the helpers below are built, because the helpers take them as
        // constructor arguments.
        toolbar = findViewById(R.id.toolbar)
        searchView = findViewById(R.id.sv)
        navigationView = findViewById(R.id.drawer_view)
        drawerLayout = findViewById(R.id.drawer_layout)

        val pagerFragment = MainPagerFragment()
        // The pager fragment is shown on a cleared back stack, and the same instance is passed to
        // the drawer controller.
        FragmentHelper.resetBackStackAndShow(this, pagerFragment)
        drawerHelper = NavigationDrawerController(this, pagerFragment, navigationView, drawerLayout, toolbar)
        searchHelper = SearchViewHelper(this, searchView)

        billingManager = BillingManager(this, PurchaseManager.purchaseListener)

        // Passing false registers only for fragments of this manager, not for their child
        // fragments.
        supportFragmentManager.registerFragmentLifecycleCallbacks(trackingCallback, false)

    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d("BillingManager", "Destroying the manager.")
        // The connection is ended only when the client exists and is ready. The field is then
        // cleared so the client is not reused.
        val client = billingManager.billingClient
        if (client != null && client.isReady) {
            billingManager.billingClient?.endConnection()
            billingManager.billingClient = null
        }
        supportFragmentManager.unregisterFragmentLifecycleCallbacks(trackingCallback)
    }

    override fun onResume() {
        super.onResume()
        // Each tag recorded in FragmentHelper.tags is popped back to in order. The list is cleared
        // afterwards, so each recorded set is popped only once.
        for (tag in FragmentHelper.tags) {
            FragmentHelper.popTo(supportFragmentManager, tag)
        }
        FragmentHelper.tags.clear()
    }

    override fun onStop() {
        super.onStop()
        // save user data
        if (UserManager.token != null) {
            SessionHolder.onStop()
            SessionRecordManager.saveSessions()
        }
    }

    override fun onBackPressed() {
        // The branches are checked in order, and the first fragment found on top decides. Any case
        // not marked handled falls through to the default behaviour, which pops the back stack or
        // finishes the activity.
        val fragmentManager = drawerHelper.mainActivity.supportFragmentManager
        val helper = FragmentHelper
        var handled = false
        if (helper.isOnTop(drawerHelper.mainActivity, ReportStatus::class.java.name)) {
            helper.popBack(fragmentManager)
            // Leaving the report detail also resets the report fragment's pending page to 0.
            drawerHelper.homeFragment.reportFragment.pendingPage = 0
            handled = true
        } else if (helper.isOnTop(drawerHelper.mainActivity, ReportView::class.java.name)) {
            // Inclusive pop removes the ReportList entry and everything above it; without a
            // ReportList entry (opened from the completed tab) only the top entry goes.
            if (!fragmentManager.popBackStackImmediate(ReportList::class.java.name, FragmentManager.POP_BACK_STACK_INCLUSIVE)) helper.popBack(fragmentManager)
            handled = true
        } else if (helper.isOnTop(drawerHelper.mainActivity, ReportPDF::class.java.name)) {
            // The generated PDF goes back past the generate screen (ReportList is not on the stack in this flow).
            fragmentManager.popBackStack(ReportFragment::class.java.name, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            handled = true
        } else if (helper.isOnTop(drawerHelper.mainActivity, SessionDetail::class.java.name)) {
            val searchName = SessionSearch::class.java.name
            // A plain popBackStack is used when the manager holds a SessionSearch fragment;
            // otherwise FragmentHelper does the pop.
            if (fragmentManager.fragments.any { it.javaClass.name == searchName }) {
                fragmentManager.popBackStack()
            } else {
                helper.popBack(fragmentManager)
            }
            handled = true
        } else if (helper.isOnTop(drawerHelper.mainActivity, PracticeListing::class.java.name)) {
            helper.popBack(drawerHelper.mainActivity.supportFragmentManager)
            handled = true
        } else if (drawerHelper.homeFragment.isVisible) {
            // on the guidance page the web view goes back first
            if (drawerHelper.homeFragment.pager.currentItem == 3) {
                val guidance = drawerHelper.homeFragment.guidanceFragment as GuidanceMain
                if (guidance.webView.canGoBack()) {
                    guidance.webView.goBack()
                }
                handled = true
            }
        }
        if (! handled) {
            super.onBackPressed()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar up arrow follows the same rules as the back button, and returning true
        // reports the navigation as handled.
        onBackPressed();
        return true;
    }



}
