/*
 * Binds the sessions kept in SessionHolder to a RecyclerView list. reloadSessions copies the
 * sessions not flagged for deletion, sorts them and hands them to the base adapter. Swipe removal
 * marks a session for deletion before dropping it from the visible list.
 */
package app.session.list

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import app.form.NoteAdapter
import app.loader.SessionHolder
import com.qualelia.footballsession.model.Session
import java.text.SimpleDateFormat
import java.util.Locale

class SessionListAdapter(context: Context, items: MutableList<Session> = mutableListOf()) :
    NoteAdapter<Session>(context, items) {

    override fun removeItem(position: Int) {
        val session = items[position]
        /**
         * Append to pending deletes to sync with server
         */
        SessionHolder.markForDeletion(session)
        // The whole list is redrawn rather than a single row, so positions stay consistent after
        // the removal.
        items.removeAt(position)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val session = items[position]
        // Other holder types are left unbound.
        if (holder !is NoteAdapter<*>.NoteViewHolder) return
        holder.titleView.text = session.title
        holder.descriptionView.text = session.programme?.title
        // Long date and short time with UK conventions, so the shown format does not follow the
        // device locale.
        val simpleDate = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.LONG, SimpleDateFormat.SHORT, Locale.UK)
        holder.dateView.text = simpleDate.format(session.updatedDate)

    }
    fun reloadSessions(){
        val dbSessions = mutableListOf<Session>()
        SessionHolder.sessions.forEach {
            if(!it.delete) dbSessions.add(it)
        }
        // Uses Session's natural ordering, so Session must be Comparable.
        dbSessions.sort()
        updateItems(dbSessions.toMutableList())
    }

}
