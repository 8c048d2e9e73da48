/*
 * Holds the user session as process-wide state: app id, token, profile and the data cache markers.
 * These are read from the "user" SharedPreferences on first access and written back by
 * saveToPrefs. Token validation, device registration and logout enqueue calls through
 * FootballApi.loginApi. Their callbacks may clear the token and save it, then call routeToScreen,
 * which picks MainActivity or AuthActivity depending on whether a token exists. Code that changes
 * a session field must call saveToPrefs afterwards, or the change is lost when the process
 * restarts. loadProfile separately reads a JSON profile from app storage.
 */
package app.loader

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import android.widget.Toast
import app.api.LoginApi
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.qualelia.footballsession.model.Profile
import com.qualelia.footballsession.view.App
import com.qualelia.footballsession.view.MainActivity
import com.qualelia.footballsession.view.auth_screen.AuthActivity
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException
import java.util.Date
import java.util.UUID

object UserManager {
	var initialized: Boolean = false

	var profile: Profile = Profile()
	var profileFileName: String = ""

	/**
	 * Null if App.appContext is not yet set on first access; then init reads nothing and
	 * saveToPrefs writes nothing.
	 */
	var prefs: SharedPreferences? = App.appContext?.getSharedPreferences("user", Context.MODE_PRIVATE)
	var appId: String? = null
	var token: String? = null

	var dataEtag: String? = null
	var dataDate: Date? = null

	var freshInstall: Boolean = false

	init {
		if (prefs != null) {
			appId = prefs!!.getString("app.id", null)
			token = prefs!!.getString("user.token", null)

			profile.email = prefs!!.getString("user.email", null)
			profile.name = prefs!!.getString("user.name", null)

			dataEtag = prefs!!.getString("data.name", null)
			// A missing date reads as -1, so dataDate becomes a Date one millisecond before the
			// epoch rather than null.
			dataDate = Date(prefs!!.getLong("data.date", -1))

			freshInstall = prefs!!.getBoolean("app.fresh_install", true)
		}

		// On the first run, or without prefs, a six-character id is cut from a random UUID and
		// saved at once.
		if (appId == null) {
			appId = UUID.randomUUID().toString().substring(0, 6)

			saveToPrefs()
		}
	}

	/**
	 * Read and parse failures are logged and give null; only closing the reader can throw.
	 */
	@Throws(IOException::class)
	fun loadProfile(): Profile? {
		var reader: BufferedReader? = null
		try {
			val profile_file = File(App.appContext?.filesDir?.path, profileFileName)
			reader = BufferedReader(FileReader(profile_file))
			val jsonConverter = GsonBuilder().create()
			// This also replaces the in-memory profile, but only when parsing succeeds; an empty
			// file parses to null and keeps it.
			profile = jsonConverter.fromJson(reader, Profile::class.java) ?: return null

			Log.d("--UserManager", "Profile loading Ok: " )

			return profile
		} catch (e: IOException) {
			e.printStackTrace()
			Log.d("--UserManager", "Profile loading NOT Ok" )
		} catch (e: JsonSyntaxException) {
			e.printStackTrace()
			Log.d("--UserManager", "Profile loading NOT Ok" )
		} finally {
			reader?.close()
		}

		return null
	}

	/**
	 * The ping result reaches TokenValidationCallback through PingCallback, and that callback
	 * always routes afterwards.
	 */
	fun validateToken(activity: AppCompatActivity) {
		val service = FootballApi.loginApi

		val callback =  TokenValidationCallback(activity)
		service.retrofit.create(LoginApi.LoginEndpoints::class.java).ping()
				.enqueue(service.PingCallback(callback))
	}

	class TokenValidationCallback(val activity: AppCompatActivity) : FootballApi.ResultCallback<Any?>() {
		override fun onFailure(success: Boolean, message: String, code: Int) {
			if (!success) {
				// Only a 401 drops the token. Other failures keep it, so routeToScreen still sends
				// the user to MainActivity.
				if (code == 401) {
					token = null
					saveToPrefs()

					Toast.makeText(activity, "Invalid token.", Toast.LENGTH_SHORT).show()
				} else {
					Toast.makeText(activity, "No connection...", Toast.LENGTH_SHORT).show()
				}
			}

			routeToScreen(activity)
		}
	}

	fun registerDevice(activity: AppCompatActivity) {
		val service = FootballApi.loginApi

		val callback = DeviceRegistrationCallback(activity)
		// init always sets appId, so !! holds unless another caller has set appId to null.
		service.retrofit.create(LoginApi.LoginEndpoints::class.java)
				.registerDevice(appId!!, "GOALKEEPER")
				.enqueue(service.PingDeviceCallback(callback))
	}

	class DeviceRegistrationCallback(val activity: AppCompatActivity) : FootballApi.ResultCallback<Any?>() {
		override fun onFailure(success: Boolean, message: String, code: Int) {
			// A code of -1 keeps the token; any other failure code clears it before routing.
			if (!success && code != -1) {
				token = null
				saveToPrefs()
			}

			routeToScreen(activity)
		}
	}

	/** Logs this device out on the server, then clears the local session (LogoutCallback). */
	fun logout(activity: MainActivity) {
		// appId!! relies on init having set the id, as in registerDevice.
		FootballApi.loginApi.logout(appId!!, LogoutCallback(activity))
	}

	/**
	 * With a token the user goes to MainActivity, otherwise to AuthActivity, unless already there
	 * or AuthActivity.isOpen is set. finish() keeps the old screen out of the back stack.
	 */
	fun routeToScreen(activity: Activity) {
		if (null != token) {
			if (activity !is MainActivity) {
				activity.startActivity(Intent(activity, MainActivity::class.java))
				activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
				activity.finish()
			}
		} else {
			if (activity !is AuthActivity && !AuthActivity.isOpen) {
				// Set at once: the token check and the device ping both route on a 401.
				AuthActivity.isOpen = true
				activity.startActivity(Intent(activity, AuthActivity::class.java))
				activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
				activity.finish()
			}
		}
	}

	/**
	 * Of the profile, only email and name are persisted here; the full profile is loaded
	 * separately by loadProfile. apply() writes asynchronously.
	 */
	fun saveToPrefs() {
		if (null != prefs) {
			prefs!!.edit()
					.putString("app.id", appId)
					.putString("user.token", token)
					.putString("user.email", profile.email)
					.putString("user.name", profile.name)
					.putString("data.name", dataEtag)
					.putBoolean("app.fresh_install", freshInstall)
					.putLong("data.date", dataDate?.time ?: -1).apply()
		}
	}
}
