/*
 * Routes clicks on the session detail screen to one of two flows, chosen by an operation code
 * fixed at construction. Adding a theme builds a theme picker from the data store, filtered by the
 * session's age level and programme, and shows it over the detail fragment. Editing the note opens
 * the note editor for the session's note. Any other code does nothing.
 */
package app.session.list

import android.view.View
import app.fragment.FragmentHelper
import app.form.NoteEditorFragment
import app.form.OptionsFragment
import app.loader.FootballDataStore
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.view.MainActivity

class SessionDetailClickListener(private val operation: Int, private val fragment: SessionDetailFragment): View.OnClickListener {
    companion object {
        const val OP_EDIT_NOTE : Int = 1
        const val OP_ADD_THEME : Int = 0
    }

    override fun onClick(v: View?) {
        when (operation) {
            OP_ADD_THEME -> {
                val title : String = fragment.getString(R.string.select_a_theme)
                val themes = FootballDataStore.getSecondaryThemes(fragment.getSession().ageLevel, fragment.getSession().programme, false)
                val themeListener = SecondaryThemeListener(fragment)
                val optionsFragment = OptionsFragment.instance(themes, title, themeListener, "")
                // The theme listener is created before the picker exists, so the picker is handed
                // back to it here, after construction.
                themeListener.optionsFragment = optionsFragment
                val a = (fragment.activity as MainActivity)
                FragmentHelper.hideFragment(a, optionsFragment, fragment)
            }

            OP_EDIT_NOTE -> {
                val noteObject = fragment.getSession().noteObject
                // If the session has no note object, the click does nothing and no editor opens.
                noteObject?.let {
                    val noteEditorFragment = NoteEditorFragment.newInstance(it)
                    FragmentHelper.hideFragment(fragment.requireActivity(), noteEditorFragment, fragment)
                }
            }

            else -> {
            }
        }
    }
}
