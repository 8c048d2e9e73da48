/*
 * Robolectric tests start SplashActivity with or without a saved token or link, let its delay
 * pass, and check which activity it starts. That activity is then built from the same Intent and
 * its screen is captured.
 */
package app.test

import android.content.Intent
import android.net.Uri
import androidx.viewpager.widget.ViewPager
import app.loader.UserManager
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.view.MainActivity
import com.qualelia.footballsession.view.SplashActivity
import com.qualelia.footballsession.view.auth_screen.AuthActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The start as a user sees it: the splash waits, then routes; `-Dtest=StartTest` writes both screens to target/screens. */
class StartTest : AppTest() {
    private fun startFromSplash(link: Intent? = null): Intent {
        val splash = Robolectric.buildActivity(SplashActivity::class.java, link).setup().get()
        // Two seconds of main looper time lets the splash's delayed routing run; a longer delay
        // would leave nextStartedActivity null.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        return shadowOf(splash).nextStartedActivity
    }

    @Test
    fun withoutTokenTheSplashOpensSignIn() {
        val next = startFromSplash()
        assertEquals(AuthActivity::class.java.name, next.component!!.className)
        val auth = Robolectric.buildActivity(AuthActivity::class.java, next).setup().get()
        assertNotNull(auth.findViewById(R.id.fragment_container))
        screenshot(auth, "start-sign-in")
    }

    @Test
    fun aLinkWithoutAPinStartsAsALaunchDoes() {
        // The link has no path segment and so no PIN, so the splash routes as a plain launch does,
        // to sign-in.
        val next = startFromSplash(Intent(Intent.ACTION_VIEW, Uri.parse("https://api.example/")))
        assertEquals(AuthActivity::class.java.name, next.component!!.className)
    }

    @Test
    fun withTokenTheSplashOpensHome() {
        // signIn stores a token, so the splash routes home instead of to sign-in.
        signIn()
        val next = startFromSplash()
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // The pager is waited for because it may not exist right after setup returns.
        waitFor("the home pager") { main.findViewById<ViewPager>(R.id.main_pager) != null }
        assertEquals(UserManager.profile.email, "coach@example.com")
        screenshot(main, "start-home")
    }
}
