package app.drill.detail

import android.util.Log
import app.loader.FootballApi
import app.loader.FootballDataStore
import app.loader.SessionRecordManager
import com.qualelia.footballsession.model.Drill
import com.qualelia.footballsession.model.PracticeId

/**
 * Applies the sync reply. Each returned entry replaces the local entry with the same drill_pk.
 * Entries whose drill is missing from FootballDataStore are dropped. The result is saved and shown
 * sorted.
 */
class PracticeSyncCallback(val owner: FavouritesFragment, val pending: List<PracticeId>) : FootballApi.ResultCallback<Array<PracticeId>>() {

    override fun onSuccess(success: Boolean, message: String, ids: Array<PracticeId>?) {
        if (ids != null) {
            // The server has taken the pending ids this sync sent; a failed sync keeps them for the
            // next one.
            SessionRecordManager.practiceList.removeAll(pending)
            // The new flag is cleared once the server has answered the upload, so a locally added
            // bookmark is shielded from removal until then (the tab may start two syncs at once).
            for (practice in SessionRecordManager.sessions) {
                practice.new = false
            }
            owner.adapter?.let { adapter ->
                val intIds = ids.map { practice -> practice.drill_pk }
                val replaced = SessionRecordManager.sessions.filter { practice ->
                    intIds.contains(practice.drill_pk)
                }
                // Removing before adding leaves a single entry per returned drill_pk.
                SessionRecordManager.sessions.removeAll(replaced)
                SessionRecordManager.sessions.addAll(ids)

                val items = mutableListOf<Drill>()
                val missing = mutableListOf<PracticeId>()
                for (practice in SessionRecordManager.sessions) {
                    val drill = FootballDataStore.drills[practice.drill_pk]
                    if (drill == null) {
                        //Remove it from the list
                        missing.add(PracticeId(practice.drill_pk))
                        continue
                    }
                    items.add(drill)
                }
                SessionRecordManager.sessions.removeAll(missing)
                SessionRecordManager.store.save(SessionRecordManager.sessions.toMutableList(), SessionRecordManager.fileName)

                items.sort()
                adapter.updateItems(items)
            }
            owner.updateBlankState()
            Log.d("Practice.size", owner.adapter?.itemCount.toString())
        }
        // The refresh indicator stops whether or not ids came back.
        owner.refreshLayout.isRefreshing = false
    }

}
