/*
 * Shows a header and content text in a scrolling layout coloured from a hex background string. The
 * factory sets five fields first. They are saved to the instance state bundle and read back in
 * onCreate, so they survive recreation. onViewCreated then applies them to the views that
 * onCreateView inflated. In compact mode the header goes to the host activity's toolbar instead of
 * the title view, and the content is drawn in white over the layout's own background.
 */
package app.form

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.fragment.ColorUtils
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.view.MainActivity

/**
 * Build this through newInstance, or set its fields before it is shown.
 */
class HelpFragment: Fragment() {

    private lateinit var scrollView: ScrollView
    private lateinit var helpLayout: LinearLayout
    private lateinit var titleView: TextView
    private lateinit var contentView: TextView

    /**
     * These must be set before the view is created or state is saved, because reading an unset
     * lateinit property throws.
     */
    lateinit var header: String
    lateinit var content: String
    lateinit var bgColor: String
    var compact: Boolean = false
    /**
     * A value of 0 centres the content, and any other value aligns it to the start of the text.
     */
    var alignment: Int = 0

    @SuppressLint("WrongConstant")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // Compact mode needs the host to be a MainActivity, because the cast throws for any other
        // activity.
        if (compact) {
            val toolbar = (activity as MainActivity).toolbar
            toolbar.title = header
        }

        scrollView = view.findViewById(R.id.sv_help)
        helpLayout = view.findViewById(R.id.ll_help)
        titleView = view.findViewById(R.id.tv_help_title)
        contentView = view.findViewById(R.id.tv_help_content)

        titleView.text = header
        titleView.setTextColor(ColorUtils.getTextColor(bgColor))
        // The title view is hidden in compact mode because the toolbar already shows the header.
        titleView.visibility = if (compact) View.GONE else View.VISIBLE

        // formatContent takes the activity, so the content is set only while one is attached.
        activity?.let {
            contentView.text = ColorUtils.formatContent(it, content)
        }

        contentView.textAlignment = if (alignment == 0) View.TEXT_ALIGNMENT_CENTER else View.TEXT_ALIGNMENT_TEXT_START
        if (!compact) {
            contentView.setTextColor(ColorUtils.getTextColor(bgColor))
            // Color.parseColor throws on an unparsable string, such as "FFFFFF" without the "#";
            // the default "#FFFFFF" gives white.
            helpLayout.setBackgroundColor(Color.parseColor(bgColor))
            scrollView.setBackgroundColor(Color.parseColor(bgColor))
        } else {
            contentView.setTextColor(Color.WHITE)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.ft_help_text, container, false)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // A fragment recreated (rotation, process restore) comes through the no-argument constructor:
    // its fields come back from the saved state.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On a first creation the bundle is null, so the values from newInstance stay; the !!
        // throws if a saved key is missing.
        savedInstanceState?.let {
            header = it.getString("header")!!
            content = it.getString("content")!!
            bgColor = it.getString("bgColor")!!
            compact = it.getBoolean("compact")
            alignment = it.getInt("alignment")
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // These keys must match the ones read in onCreate.
        outState.putString("header", header)
        outState.putString("content", content)
        outState.putString("bgColor", bgColor)
        outState.putBoolean("compact", compact)
        outState.putInt("alignment", alignment)
    }

    companion object Factory {
        fun newInstance(
                header: String?,
                content: String?,
                bgColor: String?,
                compact: Boolean = false,
                alignment: Int = 0
        ): HelpFragment {
            val fragment = HelpFragment()
            // Null arguments become defaults so that all three lateinit fields are set; for
            // example, a null bgColor becomes "#FFFFFF".
            fragment.header = header ?: "Not Found"
            fragment.content = content ?: "-"
            fragment.bgColor = bgColor ?: "#FFFFFF"
            fragment.compact = compact
            fragment.alignment = alignment
            return fragment
        }
    }
}
