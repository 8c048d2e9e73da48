/*
 * Lists the user's sessions and keeps them in step with the server. Opening or refreshing the view
 * calls syncSessions. It first shows the locally held sessions, then fetches the server's pk/date
 * ids and drops local copies the server no longer has. It then works out which sessions to
 * download and which to upload, and sends both sets in one request. SessionsResponseHandler
 * handles the reply, merging the result back into SessionHolder and reloading the adapter.
 * SessionHolder is the store shared by this fragment, its adapter and the click listeners.
 * mainAdapter is lateinit, so it must be set in onViewCreated before any sync runs.
 */
package app.session.list

import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentActivity
import app.fragment.FragmentHelper
import app.form.NoteAdapter
import app.form.SwipeRefreshFragment
import app.loader.FootballApi
import app.loader.SessionHolder
import com.google.gson.GsonBuilder
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.model.Session
import com.qualelia.footballsession.model.SessionId
import com.qualelia.footballsession.view.MainActivity

class SessionListFragment(): SwipeRefreshFragment<Session>(){
    lateinit var mainAdapter: SessionListAdapter
    /**
     * Search is turned off while the fragment is hidden and is attached again in onResume.
     */
    override fun onPause() {
        super.onPause()
        (activity as MainActivity).searchHelper.setEnabled(false)
    }

    override fun onResume() {
        super.onResume()
        val activity = activity as MainActivity
        activity.toolbar.title = activity.getString(R.string.session)
        activity.searchHelper.addListener(searchFragment)
    }
    /**
     * The local list is shown at once, so the screen has content while the server request is
     * pending.
     */
    fun syncSessions(){
        mainAdapter.reloadSessions()
        FootballApi.sessionApi.getSessions(object: FootballApi.ResultCallback<Array<SessionId>>(){
            override fun onResult(success: Boolean, message: String?, data: Array<SessionId>?) {
                if(success) {
                    data?:return
                    //Get deleted sessions from server
                    val requestedSessions = data.toList()
                    val dbSessions = SessionHolder.sessions
                    // Removes sessions the server no longer lists, leaving those with pk -1 alone.
                    // For example, if local pks are 3, 7 and -1 and the server returns only 3,
                    // then 7 is removed.
                    val idsToBeDeleted =   dbSessions.filter {
                        !requestedSessions.map { jsonSession ->  jsonSession.pk }.contains(it.pk) &&
                        it.pk != -1
                    }
                    SessionHolder.sessions.removeAll(idsToBeDeleted)
                    //Get local sessions
                    val sessions = SessionHolder.sessions
                        /**
                         * Download
                         * Return new sessions that have been created on server
                         * Return new sessions that have been updated on server
                         */
                        val localIdSessions = sessions.map { session ->
                            SessionId(session.pk, session.updatedDate)
                        }
                        // A server id is queued for download when it is not equal to any local
                        // pk/date id.
                        val idsNotInLocalSessions = requestedSessions.filter { !localIdSessions.contains(it) }
                        val newServerSessionIds = idsNotInLocalSessions.toHashSet()
                        // Also queues a server id when the local copy of the same pk is older. For
                        // example, local pk 5 at 10:00 and server pk 5 at 11:00 means pk 5 is
                        // downloaded. The hash set keeps an id added by both checks only once.
                        requestedSessions.forEach { requestedSession ->
                            localIdSessions.forEach { localIdSession ->
                                if(requestedSession.pk == localIdSession.pk && localIdSession.date < requestedSession.date){
                                    newServerSessionIds.add(requestedSession)
                                }
                            }
                        }

                        //upload
                        /**
                         * Upload
                         * Return new local sessions and local sessions at least as recent as on server
                         * Return local sessions pending deletion
                         */
                        val localSessionsIds = sessions.map { session ->  SessionId(session.pk, session.updatedDate)}
                        // Collects local ids whose date is the same as or later than the server's
                        // for the same pk. For example, local 11:00 against server 10:00 marks the
                        // session for upload.
                        val syncedLocalIds = mutableListOf<SessionId>()
                        requestedSessions.forEach { requestedSession ->
                            localSessionsIds.forEach { sessionId ->
                                if(sessionId.pk == requestedSession.pk && sessionId.date >= requestedSession.date){
                                    syncedLocalIds.add(sessionId)
                                }
                            }
                        }
                        // Each session object is kept once, so a session reached through several
                        // matching ids is uploaded a single time.
                        val listOfLocalSessions = LinkedHashSet<Session>()
                        sessions.forEach {
                            // Sessions with pk -1 were never given a server pk, so they are always
                            // uploaded.
                            if(it.pk == -1) listOfLocalSessions.add(it)
                            syncedLocalIds.forEach { sessionId ->
                                if(it.pk == sessionId.pk) listOfLocalSessions.add(it)
                            }
                        }
                        // Pending deletes that already have a server pk are sent too; ones with pk
                        // -1 are not.
                        SessionHolder.pendingDeletes.forEach{ session ->
                            if(session.pk != -1) listOfLocalSessions.add(session)
                        }

                    //Get data for download and upload
                    val callback = SessionsResponseHandler(this@SessionListFragment)
                    val serializer = GsonBuilder()
                    // Dates in both JSON payloads use this pattern: month name, 12-hour clock and
                    // AM/PM marker.
                    serializer.setDateFormat("MMM d, yyyy hh:mm:ss aaa")
                    val gson =  serializer.create()
                    //prepare request parameters
                    val params = hashMapOf<String,String>()
                        // download_ids carries the server ids to send back, and uploaded_sessions
                        // carries the full local session objects.
                        params.put("revision","2")
                        params.put("download_ids",gson.toJson(newServerSessionIds))
                        params.put("uploaded_sessions",gson.toJson(listOfLocalSessions.toMutableList()))
                    FootballApi.sessionApi.uploadSessions(params,callback)
                }
                else {
                    // On failure only local data is shown and the refresh spinner is stopped.
                    mainAdapter.reloadSessions()
                    searchFragment.searchResults = mainAdapter.items
                    refreshLayout.isRefreshing = false
                }
            }
        })
    }
    /**
     * The request runs asynchronously, so the blank state and spinner are updated before results
     * arrive. The response handler reloads the list again when they do.
     */
    override fun onRefresh() {
        syncSessions()
        updateBlankState()
        refreshLayout.isRefreshing = false
    }
    /**
     * Created with the fragment; its searchResults is pointed at the adapter's item list after
     * each reload.
     */
    val searchFragment = SessionSearchFragment()
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        blankHeader.text = getString(R.string.no_session)
        blankDescription.text = getString(R.string.no_sessions_have_been_created)
        activity?.let { activity ->
            mainAdapter = SessionListAdapter(activity)
            searchFragment.searchResults = mainAdapter.items

            // Tapping a row opens that session's detail screen.
            mainAdapter.itemClickListener =
                SessionItemClickListener(
                    activity,
                    this@SessionListFragment
                )

            val message = getString(R.string.delete_session)
            val detailMessage = getString(R.string.deleted_session_cannot_be_restored)
            // Swipe deletion uses this title and message.
            setupRecycler(
                activity,
                mainAdapter,
                withSwipe = true,
                title = message,
                message = detailMessage
            )
            fab.setOnClickListener(
                NewSessionClickListener(
                    activity
                )
            )
        }
    }
    /**
     * Starting a new session first opens the programme list to choose from.
     */
    class NewSessionClickListener(val activity: FragmentActivity):View.OnClickListener{
        override fun onClick(v: View) {
            val fragment = ProgrammeListFragment()
            FragmentHelper.showFragment(activity, fragment)

        }
    }
    class SessionItemClickListener(private val activity: FragmentActivity, private val fragment: SessionListFragment):
        NoteAdapter.ItemClickListener{
        override fun onItemClick(v: View, position: Int) {
            // Ignores positions outside the current list, for example a tap arriving after the
            // list has shrunk.
            if(position >= fragment.mainAdapter.items.size || position < 0) return
            val session = fragment.mainAdapter.items[position]
            // The detail fragment reads the selected session from SessionHolder rather than from
            // arguments.
            SessionHolder.session = session
            //show notes for session
            val noteFragment = SessionDetailFragment()
            noteFragment.showNoteButton = true
            FragmentHelper.showFragment(activity,
                noteFragment
            )
        }
    }

    /**
     * A sync runs whenever the view state is restored, as well as on a manual refresh.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        syncSessions()
        updateBlankState()
    }
}
