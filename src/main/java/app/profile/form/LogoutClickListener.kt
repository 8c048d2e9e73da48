/*
 * Shows a confirmation dialog when a device row is tapped and, on confirmation, asks the API to
 * log that device out. The title and message are plain TextViews in a vertical LinearLayout, each
 * padded by 16dp converted to pixels. The logout action sits on the negative button. Its callback
 * reloads the fragment's list when the result is successful and shows the message as a toast.
 */
package app.profile.form

import android.graphics.Typeface
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import app.form.NoteAdapter
import app.loader.FootballApi
import com.qualelia.footballsession.goalkeeper.R

class LogoutClickListener internal constructor(private val adapter: DeviceListFragment.DeviceAdapter, private val activity: FragmentActivity, private val fragment: DeviceListFragment) : NoteAdapter.ItemClickListener {

    override fun onItemClick(view: View, position: Int) {
        val sizeInDip = 16
        val scale = activity.resources.displayMetrics.density
        // Converts 16dp to pixels: at density 2.0 this gives 32px, and at 1.5 it gives 24px.
        val dim = Math.round(sizeInDip * scale)

        val titleView = TextView(activity)
        titleView.text = "Log out selected device?"
        titleView.textSize = 20f
        titleView.setTypeface(titleView.typeface, Typeface.BOLD_ITALIC)
        titleView.setPadding(dim, dim, dim, dim)
        val messageView = TextView(activity)
        messageView.text = "Do you want to log out this device?"
        messageView.textSize = 16f
        messageView.setPadding(dim, dim, dim, dim)
        val layout = LinearLayout(activity)
        layout.orientation = LinearLayout.VERTICAL
        layout.addView(titleView)
        layout.addView(messageView)

        val ad = AlertDialog.Builder(activity)
        ad.setCancelable(true)
        ad.setView(layout)
        ad.setPositiveButton("OK", null)
        ad.setCancelable(false)
        // Logs out the app_id of the row at position; both the item and its app_id must be
        // non-null, or !! throws.
        ad.setNegativeButton(R.string.logout) { dialog, _ ->
            FootballApi.loginApi.logout(adapter.getItem(position)!!.app_id!!, object : FootballApi.ResultCallback<Any>() {
                override fun onFailure(success: Boolean, message: String, code: Int) {
                    // The logout reports every outcome here: true (the device is logged out)
                    // reloads the device list; every outcome shows its message.
                    if (success) fragment.loadDevices()
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
                }
            })
            // Closes the dialog once the request is issued; the toast and the reload come only
            // from the callback.
            dialog.dismiss()
        }
        // Because the later setCancelable(false) wins, back presses and outside taps do not close
        // the dialog, so one of the three buttons must be used.
        ad.setNeutralButton(R.string.cancel, CancelClickListener)
        ad.show()
    }
}
