/*
 * Shows one training session as a header plus a list of its drills, and lets the user delete the
 * session, add themes, edit its note and open drills. When the view is created, the session is
 * read from SessionHolder, the header and adapter are filled, and button clicks go to
 * SessionDetailClickListener. Each time the screen becomes visible again, it reloads the drill
 * items from FootballDataStore, so changes made in screens opened on top show up. The note
 * button's tint shows whether the note has text. Deleting goes through a confirmation dialog that
 * marks the session in SessionHolder and pops this screen.
 */
package app.session.list

import android.content.DialogInterface
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.ads.rewarded.PurchaseManager
import app.fragment.FragmentHelper
import app.form.BaseListFragment
import app.form.NoteAdapter
import app.loader.FootballDataStore
import app.loader.SessionHolder
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.model.Drill
import com.qualelia.footballsession.model.ListItem
import com.qualelia.footballsession.model.Phase
import com.qualelia.footballsession.model.Session
import com.qualelia.footballsession.view.MainActivity
import kotlin.math.roundToInt

class SessionDetailFragment : BaseListFragment<ListItem<Phase, Drill>>() {

    companion object {
        const val defaultIndex : Int = 0
    }

    /**
     * Set in onViewCreated; because it is lateinit, reading it earlier (for example through
     * getSession) throws.
     */
    private lateinit var session : Session
    /**
     * Assigned in onViewCreated only when an activity is attached; onHiddenChanged reads it
     * without a check.
     */
    lateinit var sessionAdapter : DrillListAdapter
    /**
     * Must be set before onViewCreated runs, because the note button is shown and wired only at
     * that point.
     */
    var showNoteButton : Boolean = false

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater)
    {
        inflater.inflate(R.menu.delete_menu, menu)
    }

    /**
     * Used by SessionDetailClickListener to read the session's age level, programme and note.
     */
    fun getSession() : Session { return session}
    override fun updateBlankState() {
        super.updateBlankState()
        val note: String? = session.noteObject?.text
        // A note counts only if it exists and has non-whitespace text; for example, a note of "  "
        // leaves the button white.
        val hasNote = !(note == null || note.isBlank())
        // Colors need a context, so while the fragment is detached the tint is left as it was.
        context?.let {
            val color = (if (hasNote) it.getColor(R.color.colorAccent) else it.getColor(R.color.white))
            btnNote.setCompoundDrawableTintList(ColorStateList.valueOf(color))
            btnNote.setTextColor( color )
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        // Runs only on becoming visible, because screens shown over this one may have changed the
        // session's drills or note.
        if (!hidden) {
            val a = activity
            a?.let {
                (it as (MainActivity)).title = getString(R.string.session_detail)
            }
            sessionAdapter.items = FootballDataStore.getSessionDrillItems(session)
            sessionAdapter.notifyDataSetChanged()
            updateBlankState()
        }
    }

    override fun onStartHook() {
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.delete) {
            val context = requireActivity()
            val title = getString(R.string.delete_session)
            val message = getString(R.string.deleted_session_cannot_be_restored)
            val scale = context.resources.displayMetrics.density
            // Converts 16dp to pixels: a density of 2.0 gives 32px, and a density of 2.75 gives
            // 44px.
            val padding = (scale * 16).roundToInt()
            val tvTitle = TextView(context)
            tvTitle.text = title
            tvTitle.textSize = 20f
            tvTitle.setTypeface(tvTitle.typeface, Typeface.BOLD_ITALIC)
            tvTitle.setPadding(padding, padding, padding, padding)
            val tvMessage = TextView(context)
            tvMessage.text = message
            tvMessage.textSize = 16f
            tvMessage.setPadding(padding, padding, padding, padding)
            val llLayout = LinearLayout(context)
            llLayout.orientation = LinearLayout.VERTICAL
            llLayout.addView(tvTitle)
            llLayout.addView(tvMessage)
            val builder = AlertDialog.Builder(context)
            builder.setCancelable(true)
            builder.setView(llLayout)
            builder.setPositiveButton("OK", null)
            // With this setting, pressing back or tapping outside does not close the dialog; it
            // ends through Delete or Cancel.
            builder.setCancelable(false)
            // The session is marked for deletion in SessionHolder rather than removed here; then
            // this screen is popped from the fragment stack before the dialog closes.
            builder.setPositiveButton(R.string.delete, DialogInterface.OnClickListener { dialog : DialogInterface, which : Int ->
                SessionHolder.markForDeletion(session)

                val a = activity
                FragmentHelper.popTop(a?.supportFragmentManager)
                dialog.dismiss()
            })
            builder.setNegativeButton(R.string.cancel, DialogCancelListener)
            builder.show()
            // Returning true consumes the menu event; any other item falls through and returns
            // false.
            return true
        } // if R.id.delete
        return false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without this call onCreateOptionsMenu is not invoked, and the delete action never
        // appears.
        setHasOptionsMenu(true)
        // The holder keeps the session: the screens opened from here read it too.
        session = SessionHolder.session

        val noSessionsTitle = getString(R.string.no_drills_sessiondetail)
        val noSessionsMessage = getString(R.string.no_drills_sessiondetail_description)
        setBlankText(noSessionsTitle, noSessionsMessage)

        // If the title, the age level chain or the programme is missing, that header line gets
        // null text and shows empty.
        val title: String? = session.title
        val ageGroup = session.ageLevel?.ageGroup_
        val ageGroupTitle = ageGroup?.title
        val ageLevel = session.ageLevel
        val ageLevelTitle = ageLevel?.title
        val programme = session.programme
        val programmeTitle = programme?.title
        lHeader.visibility = View.VISIBLE
        headerTitle.text = title
        headerDetail1.text = programmeTitle
        headerDetail2.text = ageGroupTitle
        headerDetail3.text = ageLevelTitle
        lHeader.setBackgroundColor(resources.getColor(R.color.colorSplash, null))
        headerTitle.setTextColor(resources.getColor(R.color.colorTitleText, null))
        headerDetail1.setTextColor(resources.getColor(R.color.colorTitleText, null))
        headerDetail2.setTextColor(resources.getColor(R.color.colorTitleText, null))
        headerDetail3.setTextColor(resources.getColor(R.color.colorTitleText, null))
        if (showNoteButton) {
            btnNote.visibility = View.VISIBLE
            btnNote.setOnClickListener(
                SessionDetailClickListener(
                    SessionDetailClickListener.OP_EDIT_NOTE,
                    this
                )
            )
        }

        // The adapter, item clicks, recycler and add button are set up only while an activity is
        // attached; otherwise sessionAdapter stays unset.
        val a = activity
        a?.let {
            (it as (MainActivity)).title = getString(R.string.session_detail)
            val sa = DrillListAdapter(it, session)
            sa.itemClickListener = object : NoteAdapter.ItemClickListener {
                override fun onItemClick(view: View, position: Int) {
                    // The tapped position is captured in the callback so that the drill that opens
                    // matches the row that was clicked.
                    if ((activity as MainActivity?) != null) {
                        // the drill is opened once the rewarded ad flow reports back
                        PurchaseManager.purchase((this@SessionDetailFragment.requireActivity() as MainActivity), "YOUR_AD_UNIT_ID", false, true, false,
                            { proceed: Boolean ->
                                runOrDefer(proceed, DrillOpenAction(DrillClickContext.ItemClick(DrillClickContext(this@SessionDetailFragment), position)))
                            })
                    }
                }
            }
            sessionAdapter = sa
            var title: String = getString(R.string.delete_drills)
            var message: String = getString(R.string.delete_drill_message)
            // The drill-deletion title and message are handed to setupRecycler together with the
            // activity and the new adapter.
            setupRecycler(it, sa, true, false, title, message)
            // The add button uses the same listener class as the note button, with the
            // theme-picker operation instead.
            fab.setOnClickListener(SessionDetailClickListener(SessionDetailClickListener.OP_ADD_THEME, this))
        }

        // Runs after setup so the blank state and the note tint reflect the loaded session.
        updateBlankState()
    }
}
