/*
 * Orders colour ints by red, then green, then blue, each ascending, and ignores alpha; for example
 * rgb(0, 50, 0) sorts after rgb(0, 0, 250), because their reds tie and 50 > 0 decides.
 */
package app.club

import android.graphics.Color

/**
 * Stateless singleton, so the same instance can be passed straight to a sort call.
 */
object ColorComparator : Comparator<Int> {
    override fun compare(color1: Int, color2: Int): Int {
        val red1 = Color.red(color1)
        val red2 = Color.red(color2)
        val green1 = Color.green(color1)
        val green2 = Color.green(color2)
        val blue1 = Color.blue(color1)
        val blue2 = Color.blue(color2)
        return if (red1 == red2) {
            if (green1 == green2) {
                if (blue1 == blue2)
                    0
                else if (blue1 > blue2)
                    1
                else
                    -1
            } else if (green1 > green2)
                1
            else
                -1
        } else if (red1 > red2)
            1
        else
            -1
    }
}
