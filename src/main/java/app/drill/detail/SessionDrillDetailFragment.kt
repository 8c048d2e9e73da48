/*
 * A drill detail screen used inside a session. Its add button appends the shown drill to
 * SessionHolder's session, stamps the update date, saves the session and goes back.
 */
package app.drill.detail

import android.os.Bundle
import android.view.View
import app.loader.SessionHolder
import java.util.Date

class SessionDrillDetailFragment : DrillDetailFragment() {

    /**
     * Must be set before the view is created. When false, the add button stays hidden whatever the
     * session holds.
     */
    var showAddButton: Boolean = true

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity = activity
        // With no activity or no drill, the button keeps whatever state the base class gave it and
        // gets no click handler.
        if (activity != null) {
            val d = drill
            if (d != null) {
                // Visible only when showAddButton is set and the session lacks this drill, so a drill
                // already in the session is not offered again.
                fab.visibility = if (showAddButton) if (!SessionHolder.session.drills.contains(d)) View.VISIBLE else View.GONE else View.GONE
                fab.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        val session = SessionHolder.session
                        session.drills.add(d)
                        session.updatedDate = Date()
                        SessionHolder.save()
                        // Go back once the drill has been added.
                        activity.onBackPressed()
                    }
                })
            }
        }
    }

    override fun onStartHook() {
    }

    override fun onStart() {
        super.onStart()
    }
}
