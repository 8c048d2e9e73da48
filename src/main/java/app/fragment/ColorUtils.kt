package app.fragment

import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.text.Html

object ColorUtils {
    /** Color.parseColor that also takes the short "#RGB" form. */
    fun parseColor(color: String): Int {
        val full = if (color.length == 4 && color.startsWith("#"))
            "#" + color.substring(1).map { "$it$it" }.joinToString("") else color
        return Color.parseColor(full)
    }

    /** Black on light backgrounds, white on dark ones (weighted RGB luminance). */
    fun textColorFor(color: String): Int {
        val c = parseColor(color)
        val luminance = (Color.red(c) * 0.299 + Color.green(c) * 0.587 + Color.blue(c) * 0.114) / 255
        return if (luminance > 0.5) Color.BLACK else Color.WHITE
    }

    fun getTextColor(color: String): Int = textColorFor(color)

    /** The HTML markup of a text as styled text, its line breaks kept. */
    fun formatContent(context: Context, content: String?): CharSequence =
        Html.fromHtml((content ?: "").replace("\n", "<br>"), Html.FROM_HTML_MODE_LEGACY)

    fun format(context: Context, content: String?): CharSequence = formatContent(context, content)

    fun styledText(context: Context, content: String): CharSequence = formatContent(context, content)

    fun dpToPx(dp: Float): Int = Math.round(dp * Resources.getSystem().displayMetrics.density)
}
