/*
 * Shows and edits the text of one Note handed over through newInstance, writing each keystroke
 * straight back into that Note object. onViewCreated sets up the editor and the button, and
 * onActivityCreated then fills the editor with the note's text, which relies on noteEditText
 * already being initialised. The activity title follows the note's title, the floating button
 * hides the keyboard and goes back, and pausing also hides the keyboard.
 */
package app.form

import android.content.Context
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.fragment.app.Fragment
import app.widget.SimpleTextWatcher
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.analytics.FirebaseAnalytics
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.model.Note

class NoteEditorFragment : Fragment()  {

    private var note: Note? = null
    private lateinit var noteEditText: EditText
    private lateinit var fab:FloatingActionButton

    companion object {
        /**
         * The note is kept only in a field, not in the arguments Bundle.
         */
        @JvmStatic fun newInstance(model :Note): NoteEditorFragment {
            return NoteEditorFragment().apply {
                note = model
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.ft_note, container, false)
    }

    override fun onPause() {
        super.onPause()
        val imm =
            requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        if (imm?.isActive == true) {
            // With nothing focused, a bare View stands in to supply the window token.
            val view = requireActivity().currentFocus ?: View(activity)
            (requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        // The title is set only for a non-blank note title, so a note without one leaves the
        // current activity title in place.
        if(!hidden && note !== null ) {
            if (note!!.title != null && !note!!.title!!.isBlank()) {
                activity?.setTitle(note?.title)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        val activity = getActivity()
        if (activity != null) {
            val title = note?.title
            // Screen analytics are reported only when the firebase.test.lab system setting is not
            // "true"; a null title is logged but not reported.
            val isTestLab = Settings.System.getString(
                activity.contentResolver, "firebase.test.lab"
            )
            Log.d("isFirebaseTestDevice", ("true" == isTestLab).toString())
            if ("true" != isTestLab) {
                Log.d("ANALYTIC-byScreen", title.toString())
                if (title != null) {
                    FirebaseAnalytics.getInstance(activity).setCurrentScreen(activity, title, null)
                }
            }
        }
        // setup edit text
        noteEditText = view.findViewById(R.id.et_note)
        noteEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Edits go straight into the shared Note object, so whoever passed it in sees the
                // text without any explicit save.
                if (note !== null) {
                    note!!.text = noteEditText.text.toString()
                }
            }
        })
        // Without a note hint, the hint from the layout stays.
        if (note !== null && note!!.hint !== null) {
            noteEditText.hint = note!!.hint
        }
        // setup edit fab
        fab = view.findViewById(R.id.fab)
        fab.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Once the fragment is detached, getActivity() returns null and the click does
                // nothing.
                val ac = getActivity()
                ac?.let { it ->
                    // hide keyboard
                    val imm =
                        it.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                    if (imm?.isActive == true) {
                        val view = it.currentFocus ?: View(it)
                        (it.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                            .hideSoftInputFromWindow(view.windowToken, 0)
                    }
                    // The edited text is already in the note by now, so going back needs no save
                    // step.
                    it.onBackPressed()
                }
            }
        })
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val text = note?.text
        // Runs after onViewCreated, so noteEditText is initialised. Setting the text fires the
        // watcher, which writes it back to the note: a null note text comes back as "".
        noteEditText.setText(text)
        if (note !== null) {
            if (note!!.title !== null && !note!!.title!!.isBlank()) {
                activity?.setTitle(note?.title)
            }
        }
    }
}
