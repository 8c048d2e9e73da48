package app.test

import android.app.Activity
import android.app.ActivityManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import app.loader.UserManager
import com.qualelia.footballsession.view.App
import com.qualelia.footballsession.view.auth_screen.AuthActivity
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.server.ServerStandIn
import java.io.File
import java.io.FileOutputStream

/** Runs each test against the server stand-in on loopback, as a fresh install with no one signed in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
abstract class AppTest {
    @Before
    fun startServer() {
        // On a device Retrofit picks its Android platform (by the VM name) and replies on the main looper: here too.
        val vm = System.getProperty("java.vm.name")
        System.setProperty("java.vm.name", "Dalvik")
        try { Class.forName("retrofit2.Platform", true, javaClass.classLoader) } finally { System.setProperty("java.vm.name", vm) }
        ServerStandIn.start()
        ServerStandIn.reset()
        // UserManager is an object: it outlives the test's Application, so point it at this one's prefs.
        UserManager.prefs = App.appContext!!.getSharedPreferences("user", 0)
        UserManager.token = null
        UserManager.profile = com.qualelia.footballsession.model.Profile()
        AuthActivity.r = false
        // A device reports its memory; Robolectric's reports none, and the home screen divides by it.
        val am = App.appContext!!.getSystemService(ActivityManager::class.java)
        shadowOf(am).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 4L shl 30; availMem = 2L shl 30 })
    }

    /** Signs [email] in on the stand-in and in the app, as a PIN login leaves it. */
    fun signIn(email: String = "coach@example.com", freePackage: String = ""): String {
        val token = ServerStandIn.addUser(email, freePackage = freePackage, appId = UserManager.appId!!)
        UserManager.token = token
        UserManager.profile.email = email
        UserManager.saveToPrefs()
        return token
    }

    /** Runs the main looper until [done] holds: server replies arrive on other threads. */
    fun waitFor(what: String, timeoutMs: Long = 10000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /** Writes a picture of [activity]'s window to target/screens/[name].png. */
    fun screenshot(activity: Activity, name: String) {
        val root: View = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screens").mkdirs()
        FileOutputStream("target/screens/$name.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
