/*
 * Builds a title-less AlertDialog with a transparent background around the progress layout, and
 * exposes it for callers to show and dismiss. setProgress writes the value to the primary bar at
 * once. It then posts a ProgressUpdater to the main thread, which swaps the secondary bar for the
 * primary one and shows the percentage text.
 */
package app.widget

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.view.Window
import androidx.appcompat.app.AlertDialog

class ProgressDialogHelper(c: Context) {

    private var context = c
    private var progressView = ProgressViewHolder(context)
    var dialog: AlertDialog

    fun setProgress(i: Int) {
        progressView.primaryProgress.progress = i
        val mainHandler = Handler(Looper.getMainLooper())

        mainHandler.post(ProgressUpdater(progressView, i))
    }

    init {
        // The AlertDialog shows the progress
        val builder = AlertDialog.Builder(context)
        builder.setCancelable(false)
        builder.setView(progressView.rootView)
        dialog = builder.create()
        // This overrides the builder's setCancelable(false), so the finished dialog can be
        // cancelled.
        dialog.setCancelable(true)

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
}
