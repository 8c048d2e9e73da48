/*
 * Lets the user narrow practice drills by age group, age level, theme and phase, writing each
 * choice into SessionRecordManager.filter. onViewCreated builds four FormItems seeded from the
 * current filter and hands them to a FormAdapter. The adapter calls back into onOptionSelected,
 * which stores the choice, clears the levels below it and reloads their option lists from
 * FootballDataStore. The forward button is enabled only while the adapter reports the form valid.
 * Tapping it logs an analytics event and then opens a PracticeListFragment with the drills that
 * match the filter.
 */
package app.drill.detail

import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import androidx.fragment.app.Fragment
import app.form.BaseListFragment
import app.form.FormAdapter
import app.form.FormCallback
import app.form.FormItem
import app.form.Slot
import app.fragment.FragmentHelper
import app.loader.FootballDataStore
import app.loader.SessionRecordManager
import com.google.firebase.analytics.FirebaseAnalytics
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.model.AgeGroup
import com.qualelia.footballsession.model.AgeLevel
import com.qualelia.footballsession.model.Phase
import com.qualelia.footballsession.model.SecondaryTheme
import com.qualelia.footballsession.view.MainActivity

class PracticeFilterFragment : BaseListFragment<FormItem>() , FormCallback {

    /**
     * The list handed to the FormAdapter in onViewCreated; it stays null until then.
     */
    var formItems: MutableList<FormItem>? = null
    /**
     * Only AgeLevel options get a label, which is their title or "" when that is null; as a side
     * effect the title is also written into the item at optionItem.index. Every other option type
     * returns null.
     */
    override fun getOptionLabel(optionItem: Slot): String? {
        val value = optionItem.value
        if (value is AgeLevel) {
            val t = adapter?.getItem(optionItem.index)
            t?.field=value.title
            val age = value.title
            return age ?: ""
        }
        return null
    }

    override fun onValidityChanged(isValid: Boolean) {
        updateFabState(isValid)
    }

    /**
     * Each block re-reads optionItem.value, so only the block matching the chosen option's type
     * runs. A "Select all" theme or phase is shown as "All" and stored as null, so that level is
     * left unfiltered.
     */
    override fun onOptionSelected(optionItem: Slot){
        var value = optionItem.value
        if (value is AgeGroup){
            SessionRecordManager.filter.ageGroup = value
            var t = adapter?.getItem(optionItem.index)
            t?.field=value.title
        }
        value = optionItem.value
        if (value is AgeLevel){
            val t = adapter?.getItem(optionItem.index)
            t?.field=value.title
            SessionRecordManager.filter.ageLevel = value
        }
        value = optionItem.value
        if (value is SecondaryTheme){
            val t = adapter?.getItem(optionItem.index)
            t?.field= if (value.title != "Select all") value.title else "All"
            SessionRecordManager.filter.theme = if (value.title == "Select all") null else value
        }
        value = optionItem.value
        if (value is Phase){
            val t = adapter?.getItem(optionItem.index)
            t?.field= if (value.title != "Select all") value.title else "All"
            SessionRecordManager.filter.phase = if (value.title == "Select all") null else value
        }

        // value still holds optionItem.value here, so these flags name the type of the option just
        // chosen.
        val hasAgeGroupChanged = value is AgeGroup
        val hasAgeLevelChanged = value is AgeLevel
        val hasSecondaryThemeChanged = value is SecondaryTheme

        // Items are looked up by their label string; if a label matches no item, the safe calls
        // below skip it.
        val ageLevelItem = (adapter as FormAdapter).findItem(getString(R.string.session_ability_level))
        val secondaryThemeItem = (adapter as FormAdapter).findItem(getString(R.string.practice_filter_theme))
        val phaseItem = (adapter as FormAdapter).findItem(getString(R.string.method_of_practice))

        // The levels form a chain: age group → age level → theme/phase. A choice clears every
        // level under it, so the filter never keeps a sub-choice that belongs to an old parent.
        if (hasAgeGroupChanged) {
            // Reset ALL sub-filters to empty (Highest Priority Reset)
            ageLevelItem?.field = ""
            secondaryThemeItem?.field = ""
            phaseItem?.field = ""

            SessionRecordManager.filter.ageLevel = null
            SessionRecordManager.filter.theme = null
            SessionRecordManager.filter.phase = null
        }

        // Unlike the age-group reset, theme and phase read "All" rather than "", because a null
        // theme or phase under a chosen age level means no filter on that level.
        if (hasAgeLevelChanged) {
            // Reset middle and bottom levels to "All" (Middle Priority Reset)
            secondaryThemeItem?.field = "All"
            phaseItem?.field = "All"

            SessionRecordManager.filter.theme = null
            SessionRecordManager.filter.phase = null
        }

        if (hasSecondaryThemeChanged) {
            // Reset bottom level to "All" (Lowest Priority Reset)
            phaseItem?.field = "All"

            SessionRecordManager.filter.phase = null
        }

        // The !! operators require filter.ageGroup and filter.programme to be set when any option
        // is picked. The lists are rebuilt from the filter as it stands after the resets above.
        ageLevelItem?.options = FootballDataStore.getAgeLevels(SessionRecordManager.filter.ageGroup!!, SessionRecordManager.filter.programme!!)
        secondaryThemeItem?.options = FootballDataStore.getSecondaryThemes(SessionRecordManager.filter.ageLevel, SessionRecordManager.filter.programme, true)
        // After a phase is picked, the phase list is left unchanged; any other choice recomputes
        // it from the updated filter.
        if (optionItem.value !is Phase) {
            phaseItem?.options = FootballDataStore.getFilteredPhases(SessionRecordManager.filter, true)
        }
        adapter?.notifyDataSetChanged()
        // The adapter's validity is re-read after the fields change, because the resets above can
        // empty required fields.
        this.fab.isEnabled = (adapter as FormAdapter).isValid
    }

   /**
    * Passes the new fragment and this one to FragmentHelper.hideFragment, so this form is hidden
    * rather than replaced.
    */
   override fun showFragment(fragment: Fragment) {
        val a = activity as MainActivity
        FragmentHelper.hideFragment(a, fragment, this)
    }

    /**
     * Puts the filter title back in the toolbar when this fragment is shown again, for example on
     * returning from the drill list.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        if (!hidden) {
            val a = activity as MainActivity
            a.toolbar.setTitle(getString(R.string.practice_filter_title))
        }
    }

    override fun onStartHook() {
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val a = activity as MainActivity
        a.setTitle(getString(R.string.practice_filter_title))

        this.fab.setImageResource(R.drawable.ic_arrow_forward)
        // The age-group field is filled from the age level's own group, so it is empty when no
        // level is stored. Theme and phase read "All" when a level exists but they are null; with
        // no level they read "". For example, a stored level with a null theme shows "All" for the
        // theme.
        formItems = mutableListOf(
            FormItem(
                1,
                getString(R.string.select_an_age_group),
                getString(R.string.age_group),
                false,
                SessionRecordManager.filter.ageLevel?.ageGroup_?.title ?:"",
                options = FootballDataStore.getAgeGroups(SessionRecordManager.filter.programme!!)
            ),
            FormItem(
                1,
                getString(R.string.select_an_age_level),
                getString(R.string.session_ability_level),
                false,
                field= SessionRecordManager.filter.ageLevel?.title ?:"",
                options = SessionRecordManager.filter.ageGroup?.let { FootballDataStore.getAgeLevels(it, SessionRecordManager.filter.programme!!) },
                disabled = false,
                dependency = getString(R.string.age_group)
            ),
            FormItem(
                1,
                getString(R.string.select_a_theme),
                getString(R.string.practice_filter_theme),
                false,
                SessionRecordManager.filter.theme?.title ?: if (SessionRecordManager.filter.ageLevel != null) "All" else "",
                options = FootballDataStore.getSecondaryThemes(SessionRecordManager.filter.ageLevel, SessionRecordManager.filter.programme, true),
                dependency = getString(R.string.session_ability_level),
                disabled =false
            ),
            FormItem(
                1,
                getString(R.string.select_phase),
                getString(R.string.method_of_practice),
                false,
                SessionRecordManager.filter.phase?.title ?: if (SessionRecordManager.filter.ageLevel != null) "All" else "",
                options = FootballDataStore.getFilteredPhases(SessionRecordManager.filter, true),
                dependency = getString(R.string.session_ability_level),
                disabled =false
            )
        )

        val context = activity
        if (context != null) {
            // Swipe and dividers are turned off for this form list.
            setupRecycler(context, FormAdapter(context, formItems!!, this, true), withSwipe = false,withDivider = false)

            //to prevent the auto-generation of new itemview from onincreasing scroll
            this.recycler.recycledViewPool.setMaxRecycledViews(0,0)
            // The filter's analytics bundle is built before the check. The event is logged only
            // when the "firebase.test.lab" system setting is not "true".
            this.fab.setOnClickListener {
                val act = activity
                if (act != null) {
                    val filterPracticeBundle = SessionRecordManager.filter.onCreateAnalyticsBundle()
                    // analytics are skipped on Firebase Test Lab devices
                    val testLab = Settings.System.getString(act.getContentResolver(), "firebase.test.lab")
                    Log.d("isFirebaseTestDevice", ("true" == testLab).toString())
                    if ("true" != testLab) {
                        Log.d("ANALYTIC-byClick", "gk_filter_practice")
                        val firebaseAnalytics = FirebaseAnalytics.getInstance(act)
                        firebaseAnalytics.logEvent("gk_filter_practice", filterPracticeBundle)
                    }
                }

                val frag = PracticeListFragment()
                // Drills are looked up with the filter as it is at tap time, not when the screen
                // opened.
                frag.drills = FootballDataStore.findDrills(SessionRecordManager.filter)
                FragmentHelper.showFragment(activity as MainActivity, frag)
            }
        }

        // Sets the button state for the values restored from the filter, before any option has
        // been chosen.
        updateFabState((adapter as FormAdapter).isValid)
    }

}
