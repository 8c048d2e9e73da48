package app.widget

import android.content.Context
import android.graphics.Color
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import app.fragment.ColorUtils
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
            view.setTextColor(ColorUtils.getTextColor(fourCorner.color!!))

            // The caller makes the relevant tags visible.
            view.visibility = View.GONE

            fourCornerViews.put(key, view)
            flexboxLayout.addView(fourCornerViews.get(key))
        }

        return fourCornerViews
    }
}
