/*
 * Shows the user's bookmarked drills and keeps them in step with the server. onViewCreated fills
 * the list from the locally stored sessions. Both onResume and a pull to refresh call
 * loadFavourites, which fetches the server's ids, drops stale local bookmarks, works out what to
 * download and upload, and sends both to syncFavourites. The reply goes to PracticeSyncCallback,
 * which rewrites the sessions, saves them, refreshes this fragment's adapter and stops the refresh
 * spinner. Tapping a row first goes through PurchaseManager.purchase.
 */
package app.drill.detail

import android.os.Bundle
import android.view.View
import app.ads.rewarded.PurchaseManager
import app.form.NoteAdapter
import app.form.SwipeRefreshFragment
import app.fragment.FragmentHelper
import app.loader.FootballApi
import app.loader.FootballDataStore
import app.loader.SessionRecordManager
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.model.Drill
import com.qualelia.footballsession.model.PracticeId
import com.qualelia.footballsession.view.MainActivity
import java.util.HashMap
import java.util.HashSet
import java.util.TreeSet

class FavouritesFragment : SwipeRefreshFragment<Drill>() {

    override fun onResume() {
        super.onResume()
        (activity)?.setTitle(getString(R.string.bookmarked_drills))

        loadFavourites()
        // This runs before the asynchronous sync ends, so it reflects the local list;
        // PracticeSyncCallback calls it again with the server's result.
        updateBlankState()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setBlankText(getString(R.string.no_favourite_drills))
        // With no pooled holders of view type 0, each row that comes into view gets a fresh holder
        // and new corner tags.
        recycler.recycledViewPool.setMaxRecycledViews(0, 0)
        activity?.let { activity ->
            val context = this@FavouritesFragment.requireContext()
            val items = mutableListOf<Drill>()
            // Bookmarks whose drill_pk has no entry in FootballDataStore.drills are skipped, and
            // the list is sorted by Drill's own ordering.
            for (practice in SessionRecordManager.sessions) {
                FootballDataStore.drills[practice.drill_pk]?.let {
                    items.add(it)
                }
            }
            items.sort()
            val adapter = DrillListAdapter(context, items)
            adapter.itemClickListener = FavouriteClickListener(adapter, this)
            setupRecycler(activity, adapter, false)
        }

        fab.setImageResource(R.drawable.ic_search)
        fab.setOnClickListener {
            FragmentHelper.showFragment(requireActivity(), ProgrammeFilterListFragment())
        }
    }

    override fun onRefresh() {
        loadFavourites()
        updateBlankState()
    }

    fun loadFavourites() {
        val api = FootballApi.favouriteApi
        val callback = object : FootballApi.ResultCallback<Array<PracticeId>>() {
            override fun onSuccess(success: Boolean, message: String, ids: Array<PracticeId>?) {
                if (success) {
                    if (ids != null) {
                        val serverIds = ids.toList()

                        // Drop local bookmarks the server no longer has, unless they were added locally
                        val removed = SessionRecordManager.sessions.filter { practice ->
                            val serverPks = serverIds.map { it.drill_pk }
                            // Example: with server pks 1 and 2 and local bookmarks 1, 3 and a new
                            // 4, bookmark 3 is removed and 4 is kept.
                            !serverPks.contains(practice.drill_pk) && !practice.new
                        }
                        SessionRecordManager.sessions.removeAll(removed)

                        // Server entries missing locally or newer than the local copy
                        val downloadIds = HashSet<PracticeId>()
                        // A server id is downloaded when its exact pk and date pair is not local,
                        // or when a local copy of that pk has an older date; the HashSet keeps one
                        // copy of an id that both loops add.
                        val localIds = SessionRecordManager.sessions.map { PracticeId(it.drill_pk, it.date) }
                        for (practice in serverIds) {
                            if (!localIds.contains(practice)) {
                                downloadIds.add(practice)
                            }
                        }
                        for (practice in serverIds) {
                            for (local in localIds) {
                                if (local.drill_pk == practice.drill_pk && local.date < practice.date) {
                                    downloadIds.add(practice)
                                }
                            }
                        }

                        // Local entries at least as new as the server's, local-only ones and pending ones
                        val uploadIds = TreeSet<PracticeId>()
                        // The local copy is sent, not the server's, whenever its date is equal to
                        // or later than the server's for that pk; the TreeSet's ordering decides
                        // what counts as a duplicate.
                        for (practice in serverIds) {
                            for (local in SessionRecordManager.sessions) {
                                if (local.drill_pk == practice.drill_pk && local.date >= practice.date) {
                                    uploadIds.add(local)
                                }
                            }
                        }
                        // After the removal above, a local bookmark whose pk the server lacks can
                        // only be one flagged new.
                        val localOnly = SessionRecordManager.sessions.filter { practice ->
                            val serverPks = serverIds.map { it.drill_pk }
                            !serverPks.contains(practice.drill_pk)
                        }
                        uploadIds.addAll(localOnly)
                        uploadIds.addAll(SessionRecordManager.practiceList)
                        // Pending ids stay pending until the server has taken them: PracticeSyncCallback
                        // drops them from practiceList on its reply.
                        val uploaded = uploadIds.toMutableList()

                        // The pending list is copied, so ids added to practiceList while this sync
                        // is in flight stay pending.
                        val syncCallback = PracticeSyncCallback(this@FavouritesFragment, SessionRecordManager.practiceList.toList())
                        // Download ids are written with this date pattern; uploaded ids use Gson's
                        // default settings.
                        val gson = GsonBuilder().setDateFormat("MMM d, yyyy hh:mm:ss aaa").create()
                        val params = HashMap<String, String>()
                        params["download_ids"] = gson.toJson(downloadIds)
                        params["uploaded_ids"] = Gson().toJson(uploaded)
                        FootballApi.favouriteApi.syncFavourites(params, syncCallback)
                    }
                } else {
                    // On failure only the spinner stops; local bookmarks are left untouched.
                    refreshLayout.isRefreshing = false
                }
            }
        }
        api.getFavourites(callback)
    }

    class FavouriteClickListener(val adapter: DrillListAdapter,
                                 val fragment: FavouritesFragment
    ) : NoteAdapter.ItemClickListener {
        override fun onItemClick(v: View, position: Int) {
            // The range check drops taps whose adapterPosition is -1 or past the end of the list.
            if (position < adapter.items.size && position >= 0) {
                PurchaseManager.purchase(
                        fragment.requireActivity() as MainActivity,
                        "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
                        callback = {
                            fragment.runOrDefer(it, OpenFavouriteAction(FavouriteClickContext(this, position)))
                        })
            }
        }
    }
}
