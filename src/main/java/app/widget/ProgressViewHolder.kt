/*
 * Inflates the progress layout once and keeps its two bars and its percentage text, which
 * ProgressDialogHelper and ProgressUpdater then change.
 */
package app.widget

import android.content.Context
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.qualelia.footballsession.goalkeeper.R

internal class ProgressViewHolder(context: Context) {

    // Progress view
    val rootView: View = View.inflate(context, R.layout.d_progress_bar, null)
    var primaryProgress: ProgressBar = rootView.findViewById(R.id.pb)
    var secondaryProgress: ProgressBar = rootView.findViewById(R.id.pb2)
    var progressText: TextView = rootView.findViewById(R.id.tv_progress)
}
