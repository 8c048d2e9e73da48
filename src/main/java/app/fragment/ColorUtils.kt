/*
 * Stateless helpers for colour strings, HTML text and dp conversion.
 */
package app.fragment

import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.text.Html

object ColorUtils {
    fun parseColor(color: String): Int = Color.parseColor(color)

    /** Black on light backgrounds, white on dark ones (weighted RGB luminance). */
    fun getTextColor(color: String): Int {
        val c = parseColor(color)
        // The weights add up to 1, so luminance runs from 0 to 1. For example, #808080 gives
        // 128/255 ≈ 0.502, which is just over 0.5, so the text is black.
        val luminance = (Color.red(c) * 0.299 + Color.green(c) * 0.587 + Color.blue(c) * 0.114) / 255
        return if (luminance > 0.5) Color.BLACK else Color.WHITE
    }

    /** The HTML markup of a text as styled text, its line breaks kept. */
    fun formatContent(context: Context, content: String?): CharSequence =
        Html.fromHtml((content ?: "").replace("\n", "<br>"), Html.FROM_HTML_MODE_LEGACY)

    /**
     * Uses the system display density, not a context's. For example, 8dp at density 2.0 gives
     * 16px.
     */
    fun dpToPx(dp: Float): Int = Math.round(dp * Resources.getSystem().displayMetrics.density)
}
