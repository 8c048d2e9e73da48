/*
 * Handles the logout result: when success is true it clears the session in UserManager, saves it
 * and routes to a screen; otherwise it only shows a toast.
 */
package app.loader

import android.widget.Toast
import com.qualelia.footballsession.model.Profile
import com.qualelia.footballsession.view.MainActivity

internal class LogoutCallback(val activity: MainActivity) : FootballApi.ResultCallback<Any?>() {
	override fun onFailure(success: Boolean, message: String, code: Int) {
		if (success) {
			UserManager.token = null
			UserManager.profile = Profile()
			UserManager.dataEtag = null
			UserManager.dataDate = null
			// Saving before routing means the next start also sees the cleared session.
			UserManager.saveToPrefs()

			UserManager.routeToScreen(activity)
		} else {
			Toast.makeText(activity, "No connection.", Toast.LENGTH_SHORT).show()
		}
	}
}
