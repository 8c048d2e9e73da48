/*
 * Formats person names and colours MainActivity's toolbar from a hex colour string.
 */
package app.util

import android.graphics.drawable.ColorDrawable
import app.fragment.ColorUtils
import com.qualelia.footballsession.view.MainActivity

object TextHelper {
    /** Each word of the name starts with a capital, e.g. "jane  doe " gives "Jane Doe". */
    fun formatName(name: String): String =
        name.trim().split(Regex("\\s+")).joinToString(" ") { it.replaceFirstChar { c -> c.uppercaseChar() } }

    /** Sets the toolbar title and its background colour ("#RRGGBB" or "#AARRGGBB"). */
    fun setToolbarStyle(activity: MainActivity, title: String, colorHex: String) {
        // The same hex string yields both the background colour and, through
        // ColorUtils.getTextColor, the title's text colour.
        val color = ColorUtils.parseColor(colorHex)
        activity.toolbar.title = title
        activity.toolbar.background = ColorDrawable(color)
        activity.toolbar.setTitleTextColor(ColorUtils.getTextColor(colorHex))
    }
}
