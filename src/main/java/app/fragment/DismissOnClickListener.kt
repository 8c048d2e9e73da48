/*
 * Click listener that dismisses the AlertDialog passed in at construction.
 */
package app.fragment

import android.view.View

class DismissOnClickListener(private val dialog: androidx.appcompat.app.AlertDialog) : View.OnClickListener {
    override fun onClick(v: View) {
        dialog.dismiss()
    }
}
