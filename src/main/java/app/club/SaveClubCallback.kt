package app.club

import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import app.loader.FootballApi

/**
 * Handles the save result. The progress dialog is dismissed in both outcomes.
 */
class SaveClubCallback(val screen: SelectClubFragment, val dialog: AlertDialog) : FootballApi.ResultCallback<Int>() {

    override fun onSuccess(success: Boolean, message: String, result: Int?) {
        if (success) {
            // success so add the value
            result?.apply {
                // result is the saved club's new key. A null result leaves pk unchanged.
                screen.club?.pk = this
            }
            // update the listing
            screen.loadClubs()

        } else {
            // The dialog's context stays valid after the screen is detached (left or recreated).
            Toast.makeText(dialog.context, message, Toast.LENGTH_SHORT)
                .show()
        }
        dialog.dismiss()
    }
}
