/*
 * Shared base for Robolectric tests of the app. A shadow records Firebase Analytics calls. AppTest
 * resets every process-wide object before each test and waits for network calls to finish after
 * it. Subclasses use its helpers to sign in through ServerStandIn, open MainActivity, place
 * purchases, call the server as another client, run the main looper until a condition holds, and
 * lay out, swipe or screenshot lists and windows. Singletons survive from one test to the next, so
 * the reset order in startServer matters.
 */
package app.test

import android.app.Activity
import android.app.ActivityManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.form.BaseListFragment
import app.ads.rewarded.PurchaseManager
import app.fragment.FragmentHelper
import app.loader.FootballApi
import app.loader.ResourceManager
import app.loader.UserManager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.firebase.analytics.FirebaseAnalytics
import okhttp3.OkHttpClient
import com.qualelia.footballsession.view.App
import com.qualelia.footballsession.view.MainActivity
import com.qualelia.footballsession.view.auth_screen.AuthActivity
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import stubs.server.ServerStandIn
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPOutputStream

/** Records the screens and events the app reports to Firebase Analytics. */
@Implements(FirebaseAnalytics::class)
class Analytics {
    /**
     * Robolectric makes a shadow for each FirebaseAnalytics instance, so the companion's lists
     * hold one record for the whole run. startServer clears them.
     */
    companion object {
        val screens = mutableListOf<String>()
        val events = mutableListOf<String>()
    }
    /**
     * Stored as "name className", which tests split at the first space.
     */
    @Implementation
    fun setCurrentScreen(activity: Activity, name: String?, className: String?) { screens.add("$name $className") }
    /**
     * Only the event name is kept; params are dropped.
     */
    @Implementation
    fun logEvent(name: String, params: Bundle?) { events.add(name) }
}

/** Runs each test against the server stand-in on loopback, as a fresh install with no one signed in and nothing bought. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = [Analytics::class])
abstract class AppTest {
    @Before
    fun startServer() {
        // On a device Retrofit picks its Android platform (by the VM name) and replies on the main looper: here too.
        val vm = System.getProperty("java.vm.name")
        System.setProperty("java.vm.name", "Dalvik")
        // Initialising the class while the name is faked fixes its static platform choice. The
        // finally block restores the real name even if loading throws.
        try { Class.forName("retrofit2.Platform", true, javaClass.classLoader) } finally { System.setProperty("java.vm.name", vm) }
        ServerStandIn.start()
        // reset follows start so each test begins from the server's initial state.
        ServerStandIn.reset()
        // UserManager is an object: it outlives the test's Application, so point it at this one's prefs.
        UserManager.prefs = App.appContext!!.getSharedPreferences("user", 0)
        UserManager.token = null
        UserManager.profile = com.qualelia.footballsession.model.Profile()
        // Reset because an earlier test's AuthActivity may never have been destroyed.
        AuthActivity.isOpen = false
        // A device reports its memory; Robolectric's reports none, and the home screen divides by it.
        val am = App.appContext!!.getSystemService(ActivityManager::class.java)
        // 4L shl 30 is 4 × 2^30 bytes of total memory, and 2L shl 30 is half of that free.
        shadowOf(am).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 4L shl 30; availMem = 2L shl 30 })
        // The objects below outlive a test too.
        PurchaseManager.currentSubscription = null
        PurchaseManager.listeners.clear()
        ResourceManager.listeners.clear()
        // No held purchase, ad setting, fragment tag or analytics record carries over into this
        // test.
        BillingClient.heldPurchases.clear()
        RewardedAd.failNextLoad = null
        RewardedAd.lastRequest = null
        FragmentHelper.tags.clear()
        Analytics.screens.clear()
        Analytics.events.clear()
    }

    /** Lets this test's calls land: a reply after the next test's server reset would be a 401 that drops its token. */
    @After
    fun quiet() {
        // Every Retrofit instance the app uses, so no call can slip past the wait below.
        val apis = FootballApi.run { listOf(loginApi.retrofit, loginApi.authRetrofit, reportApi.retrofit, sessionApi.retrofit,
            favouriteApi.retrofit, profileApi.retrofit, clubApi.retrofit, syncApi.retrofit) }
        // Each Retrofit is built on an OkHttpClient, and its dispatcher counts the calls in
        // flight.
        val calls = apis.map { (it.callFactory() as OkHttpClient).dispatcher() }
        // Both conditions are needed: no request on the wire, and no queued main-looper work,
        // since replies are posted there.
        waitFor("the calls in flight") { calls.all { it.runningCallsCount() == 0 } && shadowOf(Looper.getMainLooper()).isIdle }
    }

    /** The store holds a purchase of [sku] made now: only a test's own call puts it there. */
    fun buy(sku: String) = BillingClient.heldPurchases.add(Purchase(
        """{"productId":"$sku","orderId":"GPA.$sku","purchaseTime":${System.currentTimeMillis()},"purchaseToken":"tok-$sku","autoRenewing":true}""", "sig"))

    /** Signs [email] in on the stand-in and in the app, as a PIN login leaves it. */
    fun signIn(email: String = "coach@example.com", freePackage: String = ""): String {
        // ServerStandIn issues the token for this install's appId. The app stores that same token,
        // so both sides agree on the session.
        val token = ServerStandIn.addUser(email, freePackage = freePackage, appId = UserManager.appId!!)
        UserManager.token = token
        UserManager.profile.email = email
        // Written to prefs too, so a MainActivity started next reads the signed-in state as it
        // would at a real start.
        UserManager.saveToPrefs()
        return token
    }

    /** Signs in and starts the home screen; returns it once the profile has come from the server. */
    fun openHome(freePackage: String = ""): ActivityController<MainActivity> {
        signIn(freePackage = freePackage)
        // setup() runs the lifecycle through resume and visible. The wait then covers the profile
        // reply, which sets the name "Coach".
        return Robolectric.buildActivity(MainActivity::class.java).setup()
            .also { waitFor("the profile from the server") { UserManager.profile.name == "Coach" } }
    }

    /** A call to the stand-in as another client holding [token] makes it, with [form] as its body if given. */
    fun call(path: String, token: String?, method: String = "GET", form: String? = null): HttpURLConnection {
        // server.url is read from system properties on each call.
        val c = URL(System.getProperty("server.url") + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        // A null token sends "Token null".
        c.setRequestProperty("Authorization", "Token $token")
        // Setting doOutput makes HttpURLConnection send a body, turning the default GET into POST.
        // Without a form, nothing is sent until the caller reads the response.
        if (form != null) c.apply { doOutput = true }.outputStream.use { it.write(form.toByteArray()) }
        return c
    }

    /**
     * use closes the GZIPOutputStream, which writes its trailer before toByteArray reads the
     * buffer.
     */
    fun gzip(json: String) = ByteArrayOutputStream().also { o -> GZIPOutputStream(o).use { it.write(json.toByteArray()) } }.toByteArray()

    /** Runs the main looper until [done] holds: server replies arrive on other threads. */
    fun waitFor(what: String, timeoutMs: Long = 10000, done: () -> Boolean) {
        // The deadline is fixed once: 10 s from now by default.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Runs replies and other work posted to the main looper before each check.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // Fails with what once the deadline passes without done holding.
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            // Short pause so the server threads can progress between polls.
            Thread.sleep(20)
        }
    }

    /** The row at position of list, laid out 720 px wide. */
    fun row(list: RecyclerView, position: Int): View {
        // Exactly 720 px wide and at most 8000 px tall. Rows beyond that height get no view
        // holder, and the !! below then throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 720, list.measuredHeight)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** A left swipe on the row at position of list, as its ItemTouchHelper reports it. */
    fun swipe(list: BaseListFragment<*>, position: Int) {
        // An attached ItemTouchHelper is one of the list's item decorations. single throws unless
        // exactly one is attached.
        val touch = (0 until list.recycler.itemDecorationCount).map { list.recycler.getItemDecorationAt(it) }.single { it is ItemTouchHelper }
        // The callback is private to ItemTouchHelper, so reflection reads it.
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(touch) as ItemTouchHelper.Callback
        // Calls onSwiped directly, with no touch or animation. row lays out the list first so the
        // holder exists.
        callback.onSwiped(list.recycler.getChildViewHolder(row(list.recycler, position)), ItemTouchHelper.LEFT)
    }

    /** Writes a picture of [activity]'s window to target/screens/[name].png. */
    fun screenshot(activity: Activity, name: String) {
        val root: View = activity.window.decorView
        // The window must already be laid out: a width or height of 0 makes createBitmap throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The folder is relative to the test run's working directory.
        File("target/screens").mkdirs()
        FileOutputStream("target/screens/$name.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
