/*
 * Wires the activity's toolbar, navigation drawer and fragment back stack together. Construction
 * sets the toolbar as the support action bar and attaches an ActionBarDrawerToggle. It shows the
 * ads item only when the consent SDK reports the user's location as in the EEA or unknown, and
 * registers this object for drawer item taps and back-stack changes. A drawer tap opens a fragment
 * through FragmentHelper, logs out, or loads a consent form. A back-stack change calls
 * updateNavigationIcon, which animates the toolbar icon between the drawer indicator and a back
 * arrow that routes taps to the activity's back handling.
 */
package app.fragment

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.view.MenuItem
import android.view.View
import android.view.animation.DecelerateInterpolator
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentManager
import app.ads.rewarded.ConsentFormHolder
import app.ads.rewarded.ConsentFormOwner
import app.ads.rewarded.ConsentListener
import app.ads.rewarded.PurchaseManager
import app.profile.form.AboutFragment
import app.profile.form.DeviceListFragment
import app.profile.form.LegalFragment
import app.profile.form.ProfileEditFragment
import app.profile.form.ResourcesFragment
import app.loader.UserManager
import app.subscription.FreeUserFragment
import app.subscription.SubscriptionFragment
import app.ui.pages.MainPagerFragment
import com.google.ads.consent.ConsentForm
import com.google.ads.consent.ConsentFormListener
import com.google.ads.consent.ConsentInformation
import com.google.android.material.navigation.NavigationView
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.view.MainActivity
import com.qualelia.footballsession.view.custom_view.CustomToolbar
import java.net.MalformedURLException
import java.net.URL

class NavigationDrawerController(
        val mainActivity: MainActivity,
        val homeFragment: MainPagerFragment,
        val navigationView: NavigationView,
        val drawerLayout: DrawerLayout,
        val toolbar: CustomToolbar) : NavigationView.OnNavigationItemSelectedListener, FragmentManager.OnBackStackChangedListener {

    /**
     * Built once in init. Both the drawer listener and updateNavigationIcon drive this same
     * toggle.
     */
    val drawerToggle: ActionBarDrawerToggle

    init {
        // The toolbar must be set first, because supportActionBar is read right after and comes
        // from it.
        mainActivity.delegate.setSupportActionBar(toolbar)
        val actionBar = mainActivity.supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
        }
        drawerToggle = ActionBarDrawerToggle(mainActivity, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        // As a drawer listener, the toggle's icon follows real drawer slides. updateNavigationIcon
        // drives the same icon by hand through onDrawerSlide.
        drawerLayout.addDrawerListener(drawerToggle)

        // bring the toggle in line with the drawer's current state
        drawerToggle.syncState()

        val adsItem = navigationView.getMenu().findItem(R.id.navigation_ads)
        val consentInformation = ConsentInformation.getInstance(mainActivity)
        // Read once here, so the item's visibility stays as set for this controller's lifetime.
        adsItem.isVisible = consentInformation.isRequestLocationInEeaOrUnknown
        navigationView.setNavigationItemSelectedListener(this)
        val fragmentManager = mainActivity.supportFragmentManager
        // Nothing here removes this listener again.
        fragmentManager.addOnBackStackChangedListener(this)
    }

    /**
     * Every path, including unknown ids, ends by closing the drawer and returning false. False
     * means the tapped item is not shown as selected.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.navigation_profile -> {
                FragmentHelper.showFragment(mainActivity, ProfileEditFragment())
            }
            // Each legal page is a new LegalFragment pointed at a different bundled HTML asset.
            R.id.navigation_terms_and_condition -> {
                FragmentHelper.showFragment(mainActivity, LegalFragment().apply { currentUrl = "file:///android_asset/bootstrap-4.3.1-dist/TOUA.html" })
            }
            R.id.navigation_privacy -> {
                FragmentHelper.showFragment(mainActivity, LegalFragment().apply { currentUrl = "file:///android_asset/bootstrap-4.3.1-dist/OPP.html" })
            }
            R.id.navigation_about -> {
                FragmentHelper.showFragment(mainActivity, AboutFragment())
            }
            R.id.navigation_devices -> {
                FragmentHelper.showFragment(mainActivity, DeviceListFragment())
            }
            R.id.navigation_purchase -> {
                // Holders of the free user package see FreeUserFragment, and everyone else sees
                // SubscriptionFragment.
                if (PurchaseManager.hasFreeUserPackage()) {
                    FragmentHelper.showFragment(mainActivity, FreeUserFragment())
                } else {
                    FragmentHelper.showFragment(mainActivity, SubscriptionFragment())
                }
            }
            R.id.navigation_resources -> {
                FragmentHelper.showFragment(mainActivity, ResourcesFragment())
            }
            R.id.navigation_logout -> {
                UserManager.logout(mainActivity)
            }
            R.id.navigation_ads -> {
                val formListener: ConsentFormListener = ConsentListener(ConsentFormOwner(mainActivity), mainActivity)
                var privacyUrl: URL? = null
                // If parsing failed, privacyUrl would stay null and be handed to the builder
                // unchanged.
                try {
                    privacyUrl = URL("http://content.drills.example/common/privacy/")
                } catch (e: MalformedURLException) {
                    e.printStackTrace()
                }
                val form = ConsentForm.Builder(mainActivity, privacyUrl)
                        .withListener(formListener)
                        .withPersonalizedAdsOption()
                        .withNonPersonalizedAdsOption()
                        .build()
                // load() only starts loading and does not show the form. Storing the form in
                // ConsentFormHolder keeps it reachable after this method returns.
                form.load()
                ConsentFormHolder.form = form
            }
        }

        drawerLayout.closeDrawer(GravityCompat.START);
        return false
    }

    /**
     * Any entry on the back stack asks for the back arrow, and an empty stack asks for the drawer
     * icon.
     */
    override fun onBackStackChanged() {
        val fm = mainActivity.supportFragmentManager
        updateNavigationIcon(fm.backStackEntryCount > 0)
    }

    /**
     * Animates the slide offset from 0 to 1 for the back arrow, and from 1 to 0 for the drawer
     * icon, over 400 ms. Returns early without animating when no back button is wanted and
     * the drawer indicator is enabled.
     */
    fun updateNavigationIcon(addBackButton: Boolean) {
        if (!addBackButton && drawerToggle.isDrawerIndicatorEnabled) {
            return
        }
        if (addBackButton) {
            // With the drawer open, the indicator is switched off at once. Otherwise it stays on
            // until onAnimationEnd.
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerToggle.isDrawerIndicatorEnabled = false
            }
            // While the drawer indicator is disabled, the toggle sends toolbar navigation taps to
            // this listener, so they act as back.
            drawerToggle.setToolbarNavigationClickListener(View.OnClickListener { mainActivity.onBackPressed() })
        } else {
            drawerToggle.setToolbarNavigationClickListener(drawerToggle.toolbarNavigationClickListener)
        }
        // On the toggle's arrow drawable, offset 0 is the drawer icon and 1 is the arrow, so
        // animating from 0 to 1 morphs toward the back arrow.
        val animator = ValueAnimator.ofFloat(if (addBackButton) 0.0f else 1.0f, if (addBackButton) 1.0f else 0.0f)
        animator.interpolator = DecelerateInterpolator()
        animator.duration = 400
        animator.addUpdateListener { valueAnimator ->
            val slideOffset = valueAnimator.animatedValue as Float
            // onDrawerSlide is called by hand here, so only the icon moves and the drawer stays
            // where it is.
            drawerToggle.onDrawerSlide(drawerLayout, slideOffset)
            if (!addBackButton) {
                drawerToggle.isDrawerIndicatorEnabled = true
            }
        }
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator?) {
                if (addBackButton) {
                    // On the back path, the indicator is disabled once after the last frame. On the
                    // return path, it is enabled on every frame.
                    drawerToggle.isDrawerIndicatorEnabled = false
                }
            }
        })
        animator.start()
    }

}
