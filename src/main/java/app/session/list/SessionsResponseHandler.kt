package app.session.list

import android.util.Log
import app.loader.FootballApi
import app.loader.SessionHolder
import com.qualelia.footballsession.model.Session

class SessionsResponseHandler(val fragment: SessionListFragment) : FootballApi.ResultCallback<Array<Session>>(){
    override fun onResult(success: Boolean, message: String?, data: Array<Session>?) {
        if(success) {
            data?:return
            val dataPks = data.map { it.pk }
            val dbSessions = SessionHolder.sessions
            // Stored sessions whose pk came back from the server; they are removed after the
            // server copies are added, so each such pk ends up held only by the server version.
            val dbIds = dbSessions.filter { dataPks.contains(it.pk) }
            //Locally created sessions
            val pk = -1
            // pk -1 marks sessions created locally and never given a server pk. They are matched
            // to server copies by title alone; those with no server copy yet are kept unless deleted.
            val newSessions = dbSessions.filter { it.pk == pk && (it.delete || data.any { d -> d.title == it.title }) }
            //copy note to new sessions from old
            data.forEach { jsonSession ->
                newSessions.forEach { newSession ->
                    if(jsonSession.title == newSession.title)
                      {
                          // Carries a note written before the first upload onto the server copy
                          // that replaces the local one.
                          jsonSession.noteObject = newSession.noteObject

                      }

                }
            }

            // Add first, then remove the replaced and locally created entries, so the list is
            // never missing a session in between.
            dbSessions.addAll(data)
            dbSessions.removeAll(dbIds)
            dbSessions.removeAll(newSessions)
            dbSessions.forEach {
                //mark sessions pending deletion as deleted
                val pendingDeletePks = SessionHolder.pendingDeletes.map { it.pk }
                if(pendingDeletePks.contains(it.pk))
                {
                    it.delete = true
                }
            }
            // Cleared only after the deletion marks are applied, and then everything is persisted.
            SessionHolder.pendingDeletes.clear()
            SessionHolder.save()
            fragment.apply {
                mainAdapter.reloadSessions()
                searchFragment.searchResults = mainAdapter.items
                updateBlankState()
                Log.d("Session.size",adapter?.itemCount.toString())
            }
        }
        else{
            fragment.apply {
                mainAdapter.reloadSessions()
                searchFragment.searchResults = mainAdapter.items
                refreshLayout.isRefreshing = false
            }

        }
    }
}
