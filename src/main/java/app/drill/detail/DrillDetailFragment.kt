/*
 * Shows the drill selected by SessionRecordManager.currentPractice.drill_pk as a list of detail
 * rows and lets the user bookmark it as a session. onViewCreated looks the drill up in
 * FootballDataStore, builds the rows in a fixed order with the summary first, then creates
 * DetailAdapter and the recycler. If the store has no such drill, no icons or adapter are made.
 * The menu reads the bookmark state from SessionRecordManager.sessions, and its toggle moves a
 * PracticeId between sessions and practiceList before saving.
 */
package app.drill.detail

import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import app.form.BaseListFragment
import app.loader.FootballApi
import app.loader.FootballDataStore
import app.loader.SessionRecordManager
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.model.DetailItem
import com.qualelia.footballsession.model.Drill
import com.qualelia.footballsession.model.PracticeId
import java.util.Calendar
import java.util.Locale

open class DrillDetailFragment : BaseListFragment<DetailItem>() {
    /**
     * Set in onViewCreated; stays null when the store has no entry for the current practice's
     * drill_pk.
     */
    protected var drill: Drill? = null
    private lateinit var detailAdapter: DetailAdapter
    private var isFavorite = false
    private var favoriteIcon: Drawable? = null
    private var unfavoriteIcon: Drawable? = null

    /**
     * Runs after setHasOptionsMenu(true) in onViewCreated has loaded the icons. When no drill was
     * found, both icons are null. The bookmark shows as set when any saved session has this
     * drill's pk.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.practice_detail_menu, menu)
        val favoriteIds = SessionRecordManager.sessions.map { it.drill_pk }
        isFavorite = favoriteIds.contains(drill?.pk)
        val item = menu.getItem(0)
        item.icon = if (isFavorite) favoriteIcon else unfavoriteIcon
    }

    /**
     * The flag is flipped first, so isFavorite already holds the new state when the add or remove
     * branch is chosen. Other items return false without calling super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.fav_action) {
            isFavorite = !isFavorite
            item.icon = if (isFavorite) favoriteIcon else unfavoriteIcon
            drill?.let { drill ->
                if (isFavorite) {
                    // Marking records a new PracticeId stamped with the current time, makes it
                    // currentPractice, and moves it from practiceList into sessions before saving.
                    val selectedDate = Calendar.getInstance().time
                    SessionRecordManager.currentPractice = PracticeId(drill.pk, selectedDate)
                    SessionRecordManager.sessions.add(SessionRecordManager.currentPractice)
                    SessionRecordManager.practiceList.remove(SessionRecordManager.currentPractice)
                    SessionRecordManager.saveSessions()
                } else {
                    // Unmarking acts on the stored practice with this drill pk. It flags the
                    // practice as deleted, moves it back to practiceList and persists.
                    SessionRecordManager.sessions.find { it.drill_pk == drill.pk }?.let { SessionRecordManager.currentPractice = it }
                    SessionRecordManager.currentPractice.delete = true
                    SessionRecordManager.sessions.remove(SessionRecordManager.currentPractice)
                    SessionRecordManager.practiceList.add(SessionRecordManager.currentPractice)
                    SessionRecordManager.saveSessions()
                }
            }
            return true
        }
        return false
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // No adapter was made when the drill is missing from the store: nothing to measure.
        if (!::detailAdapter.isInitialized) return
        // content heights have to be measured again after a configuration change
        val expandState = detailAdapter.expandState
        for (i in 0..expandState.count) {
            expandState.needsMeasure.put(i, true)
        }
        // Rebinding every row lets onBindViewHolder's restore step see needsMeasure and register a
        // measurement listener for sections whose stored height is 0.
        detailAdapter.notifyDataSetChanged()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)

        val recycledViewPool = recycler.recycledViewPool


        // No holders of view type 0, the type RecyclerView.Adapter reports unless getItemViewType
        // is overridden, are kept in the shared pool. Rows dropped from the cache are therefore
        // inflated anew rather than reused.
        recycledViewPool.setMaxRecycledViews(0, 0)
        activity?.let { host ->
            val drill = FootballDataStore.drills[SessionRecordManager.currentPractice.drill_pk]
            this.drill = drill
            if (drill != null) {
                host.title = drill.title
                favoriteIcon = host.resources.getDrawable(
                    R.drawable.ic_bookmark,
                    null
                )
                unfavoriteIcon = host.resources.getDrawable(
                    R.drawable.ic_bookmark_border,
                    null
                )

                // Order matters, because index 0 becomes the headerless summary with the two theme
                // titles. The OBJECTIVE row is the only one built here with a diagram URL and a
                // true image flag.
                val items: MutableList<DetailItem> = ArrayList()
                items.add(
                    DetailItem(
                        drill.title,
                        FootballDataStore.primaryThemes[drill.primary_theme]?.title,
                        FootballDataStore.secondaryThemes[drill.secondary_theme]?.title
                    )
                )
                items.add(
                    DetailItem(
                        "OBJECTIVE", FootballDataStore.purposes[drill.purpose]?.title, "", FootballApi.buildUrl(
                            drill.diagram
                        ), true))
                items.add(
                    DetailItem(
                        "PRACTICE ORGANISATION",
                        drill.organization
                    )
                )
                items.add(
                    DetailItem(
                        "LEARNING OUTCOMES",
                        FootballDataStore
                            .buildBulletText(drill.learning_outcomes, FootballDataStore.learningOutcomes, false)
                    )
                )
                items.add(
                    DetailItem(
                        "KEY FACTORS",
                        FootballDataStore
                            .buildBulletText(drill.key_factors, FootballDataStore.keyFactors, true)
                    )
                )
                items.add(
                    DetailItem(
                        "FOCUS AREAS",
                        FootballDataStore
                            .buildBulletText(drill.focus_areas, FootballDataStore.focusAreas, false)
                    )
                )

                // Variations come from FootballDataStore.drillContents, not from the drill itself.
                // Each becomes one more collapsible section with an upper-cased title, so with two
                // variations the adapter gets 8 rows.
                FootballDataStore.drillContents?.let { drillContents ->
                    drillContents.variations?.forEach {
                        items.add(
                            DetailItem(
                                it.title?.uppercase(Locale.getDefault()),
                                it.content
                            ))
                    }
                }

                // The adapter sizes its expand state from items at construction, so every row must
                // be added before this call.
                detailAdapter = DetailAdapter(host, items)

                setupRecycler(
                    activity = host,
                    itemAdapter = detailAdapter,
                    withSwipe = false
                )
            }
        }
        // Runs whether or not a drill was found, so the floating button is hidden and the blank
        // state is updated in both cases.
        fab.visibility = View.GONE
        updateBlankState()
    }
}
