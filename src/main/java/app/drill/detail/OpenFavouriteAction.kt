/*
 * Opens the detail screen for a tapped bookmark. It reads the item at the tapped position from the
 * list's adapter, selects it in SessionRecordManager, then replaces the screen with a new
 * DrillDetailFragment placed on the back stack.
 */
package app.drill.detail

import app.fragment.FragmentHelper
import app.loader.SessionRecordManager
import com.qualelia.footballsession.model.Drill

/**
 * Assumes the outer adapter item at position is a Drill.
 */
internal class OpenFavouriteAction(private val itemClickContext: FavouriteClickContext) : () -> Unit {

    override operator fun invoke() {
        // Throws if the bookmark list's fragment is no longer attached to an activity.
        val hostActivity = itemClickContext.outer.fragment.requireActivity()
        val detailFragment = DrillDetailFragment()
        val drill = itemClickContext.outer.adapter.getItem(itemClickContext.position)
        // The cast throws ClassCastException if the item at this position is not a Drill.
        SessionRecordManager.selectDrill(drill as Drill)
        FragmentHelper.showFragment(hostActivity, detailFragment)
    }

}

/**
 * The tap OpenFavouriteAction opens: the bookmark list's click listener and the tapped position.
 */
class FavouriteClickContext(val outer: FavouritesFragment.FavouriteClickListener, val position: Int)
