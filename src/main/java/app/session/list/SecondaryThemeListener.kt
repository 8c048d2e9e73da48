/*
 * Handles a pick on the secondary theme options screen. It stores the chosen theme on the host's
 * session, filters drills by the session's programme, age level and that theme, groups them into
 * phases, and shows a new PhaseListFragment in place of optionsFragment.
 */
package app.session.list

import app.form.OptionListener
import app.form.OptionsFragment
import app.form.Slot
import app.fragment.FragmentHelper
import app.loader.FootballDataStore
import com.qualelia.footballsession.model.SecondaryTheme
import com.qualelia.footballsession.view.MainActivity

class SecondaryThemeListener(val sessionHost: SessionDetailFragment) : OptionListener {
    // The options screen this listener serves, hidden behind the phase list.
    lateinit var optionsFragment: OptionsFragment
    /**
     * Slots whose value is not a SecondaryTheme are ignored. optionsFragment must be assigned
     * before any click reaches this method.
     */
    override fun onOptionClick(slot: Slot) {
        if (slot.value is SecondaryTheme) {
            sessionHost.getSession().secondaryTheme = slot.value as SecondaryTheme

            val list = FootballDataStore.filterDrills(sessionHost.getSession().programme, sessionHost.getSession().ageLevel, sessionHost.getSession().secondaryTheme, null)

            val phaseListFragment = PhaseListFragment()
            // The phases are stored on PhaseListFragment's shared property before the fragment is
            // shown.
            PhaseListFragment.phases = FootballDataStore.getPhasesForDrills(list.toMutableList(), slot.value as SecondaryTheme, false)
            FragmentHelper.hideFragment(sessionHost.activity as MainActivity, phaseListFragment, optionsFragment)
        }
    }

    override fun formatLabel(slot: Slot): String {
        return slot.value.toString()
    }
}
