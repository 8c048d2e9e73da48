/*
 * Small UI helpers for hiding the soft keyboard and building a modal progress dialog.
 */
package app.util

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog

object UiTools {
    fun hideKeyboard(activity: Activity?) {
        // Nothing is hidden when activity is null or no view has focus. The focused view's window
        // token identifies the window to close the keyboard for.
        val view = activity?.currentFocus ?: return
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(view.windowToken, 0)
    }

    /** A dialog with a spinning progress bar that the user can't dismiss. */
    fun getProgressDialog(context: Context): AlertDialog =
        AlertDialog.Builder(context).setView(ProgressBar(context)).setCancelable(false).create()
}
