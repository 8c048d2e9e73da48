package app.session.list

import app.drill.detail.SessionDrillDetailFragment
import app.fragment.FragmentHelper
import app.loader.SessionRecordManager
import com.qualelia.footballsession.model.Drill
import com.qualelia.footballsession.model.ListItem

class DrillOpenAction(val itemClick: DrillClickContext.ItemClick): kotlin.Function0<Unit> {
    override fun invoke() {
        val context = itemClick.host.fragment.requireActivity()
        val drillDetailFragment = SessionDrillDetailFragment()
        // The row at this position must be a ListItem whose entry is a Drill. A phase header row
        // would throw ClassCastException.
        val drill = (itemClick.host.fragment.sessionAdapter.getItem(itemClick.position) as ListItem<*, *>).entry as Drill
        // The drill is selected before the detail fragment is shown.
        SessionRecordManager.selectDrill(drill)

        drillDetailFragment.showAddButton = false
        FragmentHelper.hideFragment(context, drillDetailFragment, itemClick.host.fragment)
    }
}
