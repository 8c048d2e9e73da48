/*
 * Fills a pager slide from three optional objects that newInstance stores in fields. The title and
 * definition come from the four-corner when it is given, else from the segment, and the comment
 * box appears only when there is a note. Typed text is written into that same Note, so the caller
 * sees it without any save step. The fields are not kept in arguments, so a fragment recreated by
 * the system starts with all three null.
 */
package app.report.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.widget.SimpleTextWatcher
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.model.FourCorner
import com.qualelia.footballsession.model.Note
import com.qualelia.footballsession.model.Segment

/**
 * A slide of the question pager that is not a question: the intro of a four-corner or a segment
 * (title and definition), or the comment, which is typed straight into the given note.
 */
class SlideFragment : Fragment() {
    private var fourCorner: FourCorner? = null
    private var segment: Segment? = null
    private var note: Note? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.f_slide, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The four-corner wins for each text separately. With neither object, both views show
        // empty text.
        view.findViewById<TextView>(R.id.tv_title).text = fourCorner?.title ?: segment?.title
        view.findViewById<TextView>(R.id.tv_definition).text = fourCorner?.definition ?: segment?.definition

        val commentView = view.findViewById<EditText>(R.id.et_comment)
        commentView.visibility = if (note != null) View.VISIBLE else View.GONE
        note?.let { note ->
            commentView.setText(note.text)
            // The watcher is added after setText, so filling the box does not write back into the
            // note.
            commentView.addTextChangedListener(object : SimpleTextWatcher() {
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    // Each change overwrites note.text with the whole content of the box.
                    note.text = s.toString()
                }
            })
        }
    }

    companion object {
        fun newInstance(fourCorner: FourCorner?, segment: Segment?, note: Note?): Fragment {
            return SlideFragment().also {
                it.fourCorner = fourCorner
                it.segment = segment
                it.note = note
            }
        }
    }
}
