/*
 * Logs text that builds up in a caller's StringBuilder. Each call leaves msg appended, so later
 * calls log it again.
 */
package app.util

import android.util.Log

object LogUtil {
    /** Appends msg to sb and logs the whole text as a warning under tag. */
    fun w(sb: StringBuilder, msg: String, tag: String) {
        Log.w(tag, sb.append(msg).toString())
    }

    /** Appends msg to sb and logs the whole text under tag. */
    fun appendAndLog(sb: StringBuilder, msg: String, tag: String) {
        Log.d(tag, sb.append(msg).toString())
    }
}
