/*
 * A shared, stateless dialog button handler that cancels whichever dialog it is attached to.
 */
package app.profile.form

import android.content.DialogInterface

object CancelClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }

}
