package app.widget

import android.content.Context
import android.graphics.Color
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import app.loader.FootballDataStore
import com.google.android.flexbox.FlexboxLayout
import com.qualelia.footballsession.goalkeeper.R

class FourCornerTagBuilder {

    /**
     * Returns tag views keyed by the same keys as FootballDataStore.fourCorners. All are added
     * hidden.
     */
    fun createTags(context: Context, flexboxLayout: FlexboxLayout): SparseArray<View> {

        // Tag views keyed by the FourCorner key
        val fourCornerViews = SparseArray<View>()

        for ((key, fourCorner) in FootballDataStore.fourCorners) {
            // Create the view that represents this FourCorner
            val view = LayoutInflater.from(context).inflate(R.layout.v_fc_tag, flexboxLayout, false) as TextView
            view.text = fourCorner.title

            view.setBackgroundColor(Color.parseColor(fourCorner.color))

            // Pick black or white text depending on the background's luminance
            val backgroundColor = Color.parseColor(fourCorner.color!!)
            // Weighted RGB luminance scaled to 0..1. For example, #FF0000 gives 0.299.
            val luminance = (Color.red(backgroundColor) * 0.299 + Color.green(backgroundColor) * 0.587 + Color.blue(backgroundColor) * 0.114) / 255
            // Same as luminance > 0.5. Red, at 0.299, is dark, so it gets white text.
            val isLight = 1 - luminance < 0.5
            val intColor = if (isLight) Color.BLACK else Color.WHITE
            view.setTextColor(intColor)

            // The caller makes the relevant tags visible.
            view.visibility = View.GONE

            fourCornerViews.put(key, view)
            flexboxLayout.addView(fourCornerViews.get(key))
        }

        return fourCornerViews
    }
}
