package app.drill.detail

import app.fragment.FragmentHelper
import app.loader.SessionRecordManager
import com.qualelia.footballsession.model.Drill

class DrillPickerAction(private val owner: ClickContext) : Function0<Unit> {

    override fun invoke() {
        val a = owner.outer.activity
        val detailFragment = DrillDetailFragment()
        // The item at this position must be a Drill, or the cast throws; it is selected before the
        // detail fragment is shown.
        SessionRecordManager.selectDrill(owner.outer.adapter.getItem(owner.position) as Drill)
        FragmentHelper.showFragment(a,detailFragment)
    }
}

/**
 * The tap DrillPickerAction opens: the practice list's click listener and the tapped position.
 */
class ClickContext(val outer: PracticeListFragment.DrillClickListener, val position: Int)
