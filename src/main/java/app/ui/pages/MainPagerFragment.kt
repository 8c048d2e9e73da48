/*
 * Hosts the app's four main screens in a pager driven by a bottom navigation bar, and refreshes
 * account, data and purchase state each time it resumes. onViewCreated wires the adapter, the page
 * listener and the navigation listener, then selects the session tab, which routes through
 * navListener to page 0. Each resume clears the image cache, checks the token and device
 * registration, downloads the data archive only when memory allows, and requests the profile,
 * whose callback stores it in UserManager. Page changes repeat the token and device checks and
 * pass the selected page's fragment to trackScreen.
 */
package app.ui.pages

import android.app.ActivityManager
import android.content.Context
import android.os.Bundle
import android.text.format.Formatter
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import app.drill.detail.FavouritesFragment
import app.fragment.trackScreen
import app.loader.ArchiveDownloader
import app.loader.FootballApi
import app.loader.FootballDataStore
import app.loader.UserManager
import app.report.ui.ReportMainFragment
import app.session.list.SessionListFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.model.Profile
import com.qualelia.footballsession.view.App
import com.qualelia.footballsession.view.MainActivity
import com.qualelia.footballsession.view.custom_view.CustomViewPager
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class MainPagerFragment : Fragment() {
    /**
     * Maps each tab to a fixed pager index that must match the positions in
     * MainPagerAdapter.getItem: session 0, practice 1, report 2, guidance 3. Passing false jumps
     * to the page without animation; an unknown id returns false, so that tab is not selected.
     */
    private val navListener: BottomNavigationView.OnNavigationItemSelectedListener =
        object : BottomNavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                when (item.itemId) {
                    R.id.navigation_guidance -> {
                        pager.setCurrentItem(3, false)
                        return true
                    }
                    R.id.navigation_practice -> {
                        pager.setCurrentItem(1, false)
                        return true
                    }
                    R.id.navigation_report -> {
                        pager.setCurrentItem(2, false)
                        return true
                    }
                    R.id.navigation_session -> {
                        pager.setCurrentItem(0, false)
                        // Only the session tab sets the title here; GuidanceFragment sets its own
                        // in onResume.
                        mainActivity.toolbar.title = getString(R.string.app_name)
                        return true
                    }
                }
                return false
            }
        }
    lateinit var pagerAdapter: MainPagerAdapter
    lateinit var pager: CustomViewPager
    /**
     * The guidance and report fragments are single instances that getItem returns every time,
     * whereas positions 0 and 1 get a new fragment on each getItem call.
     */
    var guidanceFragment = GuidanceFragment()
    var reportFragment = ReportMainFragment()
    lateinit var mainActivity: MainActivity

    inner class MainPagerAdapter(fm: FragmentManager) :
        FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        override fun getCount(): Int {
            return 4
        }

        override fun getItem(position: Int): Fragment {
            return when (position) {
                0 -> SessionListFragment()
                1 -> FavouritesFragment()
                2 -> reportFragment
                // Positions above 3 also fall back to guidance, although getCount limits positions
                // to 0 through 3.
                3 -> guidanceFragment
                else -> guidanceFragment
            }
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.f_home, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        App.imageCache?.clear()
        UserManager.validateToken(mainActivity)
        UserManager.registerDevice(mainActivity)
        
        val activityManager = mainActivity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)
        val totalMem = memoryInfo.totalMem
        val availMem = memoryInfo.availMem
        val usedMem = totalMem - availMem
        // Integer percent of memory in use. For example, 4,000 MB total with 600 MB free gives
        // 3,400 * 100 / 4,000 = 85, which passes the check below.
        val usedPercent = (usedMem * 100 / totalMem)
        Log.d(
            "Memory",
            "total:" + Formatter.formatFileSize(mainActivity, totalMem) + " free:" + Formatter.formatFileSize(
                mainActivity,
                availMem
            ) + " used:" + Formatter.formatFileSize(mainActivity, usedMem) + " (${usedPercent}%)"
        )
        // the data archive is only loaded while memory use is at most 90%
        if (usedPercent <= 90) {
            ArchiveDownloader.download("datas_gk_en_v001.json", FootballDataStore, false)
        }
        FootballApi.profileApi.getProfile(ProfileLoadCallback())
        // Users without the free package get billingManager.c(). onViewCreated makes the same
        // split, where users with the package instead get ensureFreeUserSubscription.
        if (!app.ads.rewarded.PurchaseManager.hasFreeUserPackage())
            mainActivity.billingManager.c()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        mainActivity = activity as MainActivity
        pager = view.findViewById(R.id.main_pager)
        // A limit of 4 with only 4 pages keeps every page's fragment created and retained, so
        // switching tabs does not rebuild the WebView or lists.
        pager.offscreenPageLimit = 4
        pagerAdapter = MainPagerAdapter(childFragmentManager)
        pager.adapter = pagerAdapter
        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(state: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {
                UserManager.validateToken(mainActivity)
                UserManager.registerDevice(mainActivity)
                // trackScreen receives the fragment that getItem returns for the selected
                // position.
                trackScreen(mainActivity, pagerAdapter.getItem(position))
            }
            override fun onPageScrollStateChanged(state: Int) {}
        })
        val navView: BottomNavigationView =
            view.findViewById(R.id.nav_view)
        navView.setOnNavigationItemSelectedListener(navListener)
        // Setting the selected id runs navListener, which moves the pager to page 0 and sets the
        // app name as the title.
        navView.selectedItemId = R.id.navigation_session
        val pm = app.ads.rewarded.PurchaseManager
        if (pm.hasFreeUserPackage())
            pm.ensureFreeUserSubscription()
        else mainActivity.billingManager.c()
    }

    /**
     * Handles the profile request sent from onResume. On a true status it stores a non-null
     * profile in UserManager and, for users with the free package, ensures the free subscription;
     * a false status changes nothing. The cast requires the payload to be a Profile or null, and
     * lets the code below use it as a Profile.
     */
    class ProfileLoadCallback : FootballApi.ResultCallback<Any>() {
        override fun onSuccess(status: Boolean, msg: String, profile: Any?) {
            profile as Profile?
            if (status) {
                if (profile != null)
                    UserManager.profile = profile

                val pm = app.ads.rewarded.PurchaseManager
                if (pm.hasFreeUserPackage())
                    pm.ensureFreeUserSubscription()
            }
        }
    }
}
