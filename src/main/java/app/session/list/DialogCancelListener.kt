/*
 * Shared dialog button listener that cancels whichever dialog it is attached to.
 */
package app.session.list

import android.content.DialogInterface

object DialogCancelListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, which: Int) {
        di.cancel()
    }
}
