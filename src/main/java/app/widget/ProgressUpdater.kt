package app.widget

import android.view.View

/**
 * Runs on the main thread. The first update swaps the secondary bar for the primary one, then
 * shows p as, for example, "42%".
 */
internal class ProgressUpdater(private val holder: ProgressViewHolder, private val p: Int) : Runnable {
    override fun run() {

        // Show the primary progress bar
        if (holder.secondaryProgress.visibility == View.VISIBLE) {
            holder.secondaryProgress.visibility = View.GONE
            holder.primaryProgress.visibility = View.VISIBLE
        }

        // Set the text of the progress dialog
        holder.progressText.text = "${p}%"
    }

}
