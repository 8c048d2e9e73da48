/*
 * Robolectric tests walk sign-up and PIN sign-in through AuthActivity's fragments, follow an
 * emailed link through SplashActivity, and check logout and a token revoked from another device on
 * MainActivity. Each step types into the current fragment and presses its button, then waits for
 * the next fragment in the container, because replies from ServerStandIn arrive asynchronously.
 * Results are read from UserManager's shared preferences and profile, from toasts and dialogs, and
 * from the activity started next. UserManager.freshInstall decides whether a known email goes to
 * the terms or straight to the PIN email, so tests set it before submitting.
 */
package app.test

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import app.auth.ui.EmailInputFragment
import app.auth.ui.EmailStatusFragment
import app.auth.ui.NameEntryFragment
import app.auth.ui.PinLoginFragment
import app.auth.ui.TermsFragment
import app.form.AuthFragment
import app.loader.FootballApi
import app.loader.UserManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.view.MainActivity
import com.qualelia.footballsession.view.SplashActivity
import com.qualelia.footballsession.view.auth_screen.AuthActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.ServerStandIn

/** Sign-in and sign-up through the auth screens, the emailed link, the token checks of the home screen and logout. */
class SignInTest : AppTest() {
    /**
     * A getter, so it reads UserManager's current preferences each time; !! throws if they are not
     * set up yet.
     */
    private val prefs get() = UserManager.prefs!!

    private fun auth(): AuthActivity = Robolectric.buildActivity(AuthActivity::class.java).setup().get()

    /**
     * Only the fragment in the container counts, so dialogs don't change what is on top.
     */
    private fun top(activity: FragmentActivity) = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)

    private inline fun <reified T> next(activity: FragmentActivity, what: String): T {
        // Waits until the container holds a T, so the cast below only runs once the screen has
        // changed.
        waitFor(what) { top(activity) is T }
        return top(activity) as T
    }

    /**
     * The name and PIN screens also use emailField and loginButton, so submit types a name or a
     * PIN there too.
     */
    private fun AuthFragment.submit(text: String) {
        emailField.setText(text)
        loginButton.performClick()
    }

    private fun started(activity: android.app.Activity, what: String): String {
        // Peeking doesn't consume the started intent; reading nextStartedActivity then does, so a
        // later read sees only newer starts.
        waitFor(what) { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity.component!!.className
    }

    /** A returning user (terms read, app set up) asks for the PIN email; returns its screen. */
    private fun pinEmail(auth: AuthActivity, email: String): EmailStatusFragment {
        // The email becomes known to the server, and freshInstall false skips the terms.
        ServerStandIn.addUser(email)
        UserManager.freshInstall = false
        next<EmailInputFragment>(auth, "the email entry").submit(email)
        return next(auth, "the PIN email screen")
    }

    /** A new user enters email and name, reads terms and privacy, and ticks the terms box only. */
    private fun signUp(auth: AuthActivity, email: String, name: String) {
        // The email is not added to ServerStandIn, so it is new and the name screen follows.
        next<EmailInputFragment>(auth, "the email entry").submit(email)
        next<NameEntryFragment>(auth, "the name entry").submit(name)
        val terms = next<TermsFragment>(auth, "the terms")
        // The first press moves from the terms to the privacy policy; the second opens the consent
        // dialog.
        terms.fab.performClick()
        terms.fab.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<CheckBox>(R.id.cb_terms)!!.performClick()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    private fun home(): MainActivity {
        return openHome().get()
    }

    @Test
    fun emailedLinkLogsInWithItsPinAndAFailedOneClearsTheToken() {
        UserManager.profile.email = "keeper@example.com"
        // Asking for a PIN user makes the server mail a PIN, read back from ServerStandIn; the
        // callback does nothing with the reply.
        FootballApi.loginApi.createEmailPinUser("keeper@example.com", FootballApi.ResultCallback())
        waitFor("the PIN mailed") { ServerStandIn.pinFor("keeper@example.com") != null }
        // The link carries the PIN as its path segment.
        val link = Uri.parse("https://api.example/${ServerStandIn.pinFor("keeper@example.com")}/")
        // Cleared, so the email stored after the login is not simply left over from the profile
        // set above.
        UserManager.profile.email = null

        var splash = Robolectric.buildActivity(SplashActivity::class.java, Intent(Intent.ACTION_VIEW, link)).setup().get()
        assertEquals(MainActivity::class.java.name, started(splash, "routing after the login"))
        assertEquals("keeper@example.com", prefs.getString("user.email", null))
        assertNotNull(prefs.getString("user.token", null))

        // The PIN is used up: the login fails, the token goes, and sign-in opens.
        splash = Robolectric.buildActivity(SplashActivity::class.java, Intent(Intent.ACTION_VIEW, link)).setup().get()
        assertEquals(AuthActivity::class.java.name, started(splash, "routing after the failure"))
        assertNull(UserManager.token)
        assertEquals("Unauthorized", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun emailEntryRefusesAMalformedEmailAndRoutesKnownAndNewUsers() {
        ServerStandIn.addUser("known@example.com")
        val auth = auth()
        val entry = next<EmailInputFragment>(auth, "the email entry")
        entry.submit("known@example")
        // An address without a dot in its domain is refused on the screen itself, so no dialog
        // opens and nothing is sent.
        assertEquals(auth.getString(R.string.email_required), entry.emailField.error.toString())
        assertNull(ShadowDialog.getLatestDialog())

        // A known email on a fresh install goes to the terms first, later straight to the PIN email.
        UserManager.freshInstall = true
        // The surrounding spaces are trimmed, as the saved email shows.
        entry.submit(" known@example.com ")
        next<TermsFragment>(auth, "the terms")
        assertEquals("known@example.com", prefs.getString("user.email", null))
        auth.onBackPressed()
        next<EmailInputFragment>(auth, "the email entry").submit("known@example.com")
        next<EmailStatusFragment>(auth, "the PIN email screen")

        auth.onBackPressed()
        next<EmailInputFragment>(auth, "the email entry").submit("new@example.com")
        next<NameEntryFragment>(auth, "the name entry")
        // The toast shows the server's answer for an unknown email.
        assertEquals("New user", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun signUpTakesTheNameThenTermsPrivacyAndAgreement() {
        val auth = auth()
        next<EmailInputFragment>(auth, "the email entry").submit("new@example.com")
        val name = next<NameEntryFragment>(auth, "the name entry")
        // A name of only spaces counts as empty and is refused.
        name.submit("  ")
        assertEquals(auth.getString(R.string.name_required), name.emailField.error.toString())
        // The stored name has the double space reduced to one and each word capitalised.
        name.submit("jane  keeper")
        assertEquals("Jane Keeper", UserManager.profile.name)

        val terms = next<TermsFragment>(auth, "the terms")
        assertEquals(auth.getString(R.string.terms_and_condition), auth.title)
        terms.fab.performClick()
        assertEquals(auth.getString(R.string.privacy_policy), auth.title)
        // The privacy page is loaded into the fragment's WebView, not opened in a browser.
        assertTrue(shadowOf(terms.webView).lastLoadedUrl.endsWith("/OPP.html"))
        terms.fab.performClick()

        // The terms box is required, the offers box is not.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        assertFalse(ok.isEnabled)
        // Both boxes are ticked by the end, which is why marketingOptIn is true below.
        dialog.findViewById<CheckBox>(R.id.cb_offers)!!.performClick()
        assertFalse(ok.isEnabled)
        dialog.findViewById<CheckBox>(R.id.cb_terms)!!.performClick()
        assertTrue(ok.isEnabled)
        ok.performClick()

        next<EmailStatusFragment>(auth, "the PIN email screen after the consent request")
        assertTrue(UserManager.profile.termsPolicyAgree)
        assertTrue(UserManager.profile.marketingOptIn)
        waitFor("the PIN mailed") { ServerStandIn.pinFor("new@example.com") != null }
        screenshot(auth, "sign-up-pin-email")
    }

    @Test
    fun pinEmailScreenShowsSentOrTheServersErrorAndItsLinks() {
        var auth = auth()
        val status = pinEmail(auth, "known@example.com")
        // The manual link appears only once the server reports the email sent, so it marks the end
        // of the wait.
        waitFor("the email sent") { status.pinManualLink.visibility == View.VISIBLE }
        assertEquals(auth.getString(R.string.verification_sent_message_1), status.statusMainText.text.toString())
        assertEquals(View.INVISIBLE, status.reloginText.visibility)
        assertNotNull(ServerStandIn.pinFor("known@example.com"))
        status.pinManualLink.performClick()
        next<PinLoginFragment>(auth, "the PIN entry")

        // An address the app lets through but the server refuses: its message, and relogin goes back.
        auth = auth()
        // This address gets past the app's check but the server refuses it, so the screen shows
        // the server's message.
        signUp(auth, "keeper.@example.com", "Jane")
        val failed = next<EmailStatusFragment>(auth, "the PIN email screen")
        waitFor("the server's answer") { failed.reloginText.visibility == View.VISIBLE }
        assertEquals("Enter a valid email address.", failed.statusMainText.text.toString())
        assertEquals(View.VISIBLE, failed.emailErrorIcon.visibility)
        assertEquals(View.INVISIBLE, failed.pinManualLink.visibility)
        // Relogin goes back one screen, which after sign-up is the terms.
        failed.reloginText.performClick()
        next<TermsFragment>(auth, "the screen before")
    }

    @Test
    fun pinSignInSavesTokenAndEmailOrSaysWhyNot() {
        val auth = auth()
        // The link is clicked only after it is shown, so the PIN screen opens from the sent state.
        pinEmail(auth, "known@example.com").also { s -> waitFor("the email sent") { s.pinManualLink.isShown } }.pinManualLink.performClick()
        val pin = next<PinLoginFragment>(auth, "the PIN entry")
        screenshot(auth, "sign-in-pin")

        // An empty PIN is still sent; each reply adds one toast, so counting toasts tells the
        // replies apart.
        pin.submit("")
        waitFor("the server's message") { ShadowToast.shownToastCount() == 1 }
        assertEquals("Bad Request", ShadowToast.getTextOfLatestToast())
        pin.submit("000000")
        waitFor("the wrong PIN refused") { ShadowToast.shownToastCount() == 2 }
        assertEquals("Authentication failed", ShadowToast.getTextOfLatestToast())
        // Neither failed attempt stored a token.
        assertNull(UserManager.token)

        pin.submit(ServerStandIn.pinFor("known@example.com")!!)
        assertEquals(MainActivity::class.java.name, started(auth, "routing home"))
        assertNotNull(prefs.getString("user.token", null))
        assertEquals("known@example.com", prefs.getString("user.email", null))
    }

    @Test
    fun aTokenRevokedElsewhereIsDroppedOnTheNextTabSwitch() {
        val main = home()
        // Another device of this user logs this one out on the server.
        val other = ServerStandIn.addUser("coach@example.com", appId = "other-device")
        // The other device posts this device's app_id to the devices endpoint, which revokes this
        // device's token on the server.
        assertEquals(200, call("/api/rv2/devices/", other, "POST", "app_id=${UserManager.appId}&application=GOALKEEPER").responseCode)

        // Switching the bottom tab is what triggers the token check.
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_practice
        assertEquals(AuthActivity::class.java.name, started(main, "routing to sign-in"))
        assertNull(UserManager.token)
        assertNull(prefs.getString("user.token", null))
        // The device ping's 401 may route first; the token check's reply says why.
        waitFor("the token check's toast") { ShadowToast.getTextOfLatestToast() == "Invalid token." }
        // The device ping's 401 routes too, but starts no second sign-in.
        repeat(25) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(40) }
        // started already took the sign-in intent, so a null here means no second activity was
        // started.
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun logoutFromTheDrawerClearsTheSessionAndOpensSignIn() {
        val main = home()
        val token = UserManager.token
        // The logout action is run through the drawer's menu by id, as tapping it would.
        main.navigationView.menu.performIdentifierAction(R.id.navigation_logout, 0)
        assertEquals(AuthActivity::class.java.name, started(main, "routing to sign-in"))
        assertNull(prefs.getString("user.token", null))
        assertNull(prefs.getString("user.email", null))
        assertNull(prefs.getString("data.name", null))
        // The stored date is set to -1 rather than removed, so the default of 0 would show a
        // missing entry.
        assertEquals(-1L, prefs.getLong("data.date", 0))
        assertNull(UserManager.profile.name)
        // The server no longer takes this device's token.
        assertEquals(401, call("/api/rv2/ping/", token).responseCode)
    }
}
