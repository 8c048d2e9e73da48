package app.drill.detail

import app.fragment.FragmentHelper
import app.loader.SessionRecordManager
import com.qualelia.footballsession.model.Drill

/**
 * Assumes the outer adapter item at position is a Drill.
 */
internal class AddDrillAction(private val itemClickContext: DrillItemClickCallback) : () -> Unit {

    override operator fun invoke() {
        val hostActivity = itemClickContext.outer.fragment.requireActivity()
        val detailFragment = DrillDetailFragment()
        val drill = itemClickContext.outer.adapter.getItem(itemClickContext.position)
        // The cast throws ClassCastException if the item at this position is not a Drill.
        SessionRecordManager.selectDrill(drill as Drill)
        FragmentHelper.showFragment(hostActivity, detailFragment)
    }

}

/**
 * The tap AddDrillAction opens: the bookmark list's click listener and the tapped position.
 */
class DrillItemClickCallback(val outer: FavouritesFragment.FavouriteClickListener, val position: Int)
