/*
 * Builds a three-field form for SessionHolder.session: a title, an age group and an ability level.
 * FormAdapter reports changes through FormCallback, and the fab is enabled whenever
 * FormAdapter.isValid holds. Picking an age group reloads the ability level options for the
 * session's programme and clears any earlier level. Pressing the fab runs SessionSubmitListener,
 * which logs analytics and then adds the session only if no undeleted session shares its title.
 */
package app.session.list

import android.app.Activity
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.fragment.app.Fragment
import app.form.BaseListFragment
import app.form.FormAdapter
import app.form.FormCallback
import app.form.FormItem
import app.form.Slot
import app.fragment.FragmentHelper
import app.loader.FootballDataStore
import app.loader.SessionHolder
import com.google.firebase.analytics.FirebaseAnalytics
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.model.AgeGroup
import com.qualelia.footballsession.model.AgeLevel
import com.qualelia.footballsession.model.Session
import com.qualelia.footballsession.view.MainActivity
import java.util.Calendar

/**
 * 新建课程的表单页面
 */
class SessionCreateFragment : BaseListFragment<FormItem>(), FormCallback {

    override fun showFragment(fragment: Fragment) {
        // The new fragment covers this one instead of replacing it, so onHiddenChanged runs when
        // the user returns.
        FragmentHelper.hideFragment(activity as MainActivity, fragment, this)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        // The toolbar title is restored each time this form becomes visible again.
        if (!hidden) {
            (activity as MainActivity).toolbar.setTitle(getString(R.string.start_new_session))
        }
    }

    override fun getOptionLabel(slot: Slot): String? {
        // Only AgeLevel slots get a label, and the title is also copied into that item's field.
        // Any other value returns null.
        if (slot.value is AgeLevel) {
            val item = slot.value as AgeLevel
            adapter?.getItem(slot.index)?.field = item.title
            return item.title ?: ""
        }
        return null
    }

    override fun onValidityChanged(valid: Boolean) {
        updateFabState(valid)
    }

    override fun onOptionSelected(slot: Slot) {
        if (slot.value is String) {
            // The title is read from item 0, which relies on the title item being first in
            // formItems. A null field falls back to "-".
            session.title = adapter?.getItem(0)?.field?.trim() ?: "-"
        }
        // Without a programme the age group list is empty, so this branch only runs when a
        // programme is set.
        if (slot.value is AgeGroup) {
            val item = slot.value as AgeGroup
            adapter?.getItem(slot.index)?.field = item.title
            (adapter as FormAdapter)
                    .findItem(getString(R.string.session_ability_level))?.apply {
                        options = FootballDataStore.getAgeLevels(item, session.programme!!)
                        field = ""
                    }
            // The level is cleared so a level from an earlier age group is not kept.
            session.ageLevel = null
        }
        if (slot.value is AgeLevel) {
            val item = slot.value as AgeLevel
            adapter?.getItem(slot.index)?.field = item.title
            session.ageLevel = item
        }
        // Validity is checked again after every selection.
        fab.isEnabled = (adapter as FormAdapter).isValid
    }

    override fun onStartHook() {

    }

    lateinit var session: Session
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as MainActivity).setTitle(getString(R.string.start_new_session))
        session = SessionHolder.session

        fab.setImageResource(R.drawable.ic_arrow_forward)
        val titleItem = FormItem(label = getString(R.string.session_title),
                hint = getString(R.string.session_title_hint))
        // With no programme, this item starts with an empty option list.
        val ageGroupItem = FormItem(type = 1,
                label = getString(R.string.age_group),
                options = if (session.programme != null) FootballDataStore.getAgeGroups(session.programme!!) else arrayListOf(),
                title = getString(R.string.select_an_age_group))
        // This item starts disabled and is tied to the age group item by its label.
        val ageLevelItem = FormItem(type = 1,
                label = getString(R.string.session_ability_level),
                dependency = getString(R.string.age_group),
                disabled = true,
                title = getString(R.string.select_an_age_level))
        formItems = arrayOf(titleItem, ageGroupItem, ageLevelItem).toMutableList()
        activity?.apply {
            setupRecycler(this, FormAdapter(this, formItems!!, this@SessionCreateFragment, true), false, false)
            // Rows of view type 0 are never kept in the pool for reuse.
            recycler.recycledViewPool.setMaxRecycledViews(0, 0)
            fab.setOnClickListener(SessionSubmitListener(activity as MainActivity, session))
        }
        updateFabState((adapter as FormAdapter).isValid)
    }

    /**
     * Analytics use the session passed to the constructor, while the duplicate check and creation
     * use SessionHolder.session.
     */
    class SessionSubmitListener(val activity: Activity, val session: Session) : View.OnClickListener {
        override fun onClick(v: View) {
            val bundle = session.onCreateAnalyticsBundle()
            // Firebase Test Lab 设备不上报统计
            val testLabSetting = Settings.System.getString(activity.contentResolver, "firebase.test.lab")
            Log.d("isFirebaseTestDevice", ("true" == testLabSetting).toString())
            if ("true" != testLabSetting) {
                Log.d("ANALYTIC-byClick", "gk_session_report")
                FirebaseAnalytics.getInstance(activity).logEvent("gk_session_report", bundle)
            }

            var canCreate = false
            val newSession = SessionHolder.session

            // For example, an undeleted session titled "U10" blocks a new "U10" and a toast is
            // shown instead. If the existing one has its delete flag set, creation goes ahead.
            if (SessionHolder.sessions
                            .filter { session -> newSession.title == session.title }
                            .filter { session -> !session.delete }.isEmpty()) {
                canCreate = true
                SessionHolder.sessions.add(newSession)
                // Both dates come from the same instant, so a new session starts with equal
                // created and updated dates.
                val c = Calendar.getInstance()
                newSession.createdDate = c.time
                newSession.updatedDate = c.time
                SessionHolder.session = newSession
                SessionHolder.save()

            }

            if (canCreate) {
                FragmentHelper.showFragment(activity as MainActivity, SessionDetailFragment())
            } else {
                Toast.makeText(activity, activity.getString(R.string.session_has_been_created), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * This stays null until onViewCreated builds the three form items.
     */
    var formItems: MutableList<FormItem>? = null
}
