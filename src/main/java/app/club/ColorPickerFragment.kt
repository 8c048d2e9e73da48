/*
 * Builds a fixed list of colours, sorts it with ColorComparator and shows it as a five-column grid
 * of circles. Tapping a circle reports the position to colorListener, records it in
 * selectedPosition and redraws the grid so only that circle shows a check mark. selectedPosition
 * is the state shared by the adapter's binding and the floating button. The button is enabled only
 * while a position is selected, and pressing it hands this fragment to colorListener.
 */
package app.club

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.form.ComposeFragment
import app.form.NoteAdapter
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.view.MainActivity
import java.util.Collections

class ColorPickerFragment : ComposeFragment() {

    /**
     * Grid position of the chosen colour, or -1 when nothing is chosen; being a field, it outlives
     * a recreated view while the fragment instance lives.
     */
    var selectedPosition: Int = -1

    /**
     * Receives the tapped position first and, when the button is pressed, this fragment.
     */
    var colorListener: ClubNavigator? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val mainActivity = activity as MainActivity
        mainActivity.toolbar.title = getString(R.string.club_color)

        fab.setOnClickListener {
            colorListener?.showFragment(this)
        }

        list.visibility = View.VISIBLE

        val colors = ArrayList<Int>()
        val paletteColors = ArrayList<Int>()
        paletteColors.add(Color.rgb(244, 67, 54))
        paletteColors.add(Color.rgb(233, 30, 99))
        paletteColors.add(Color.rgb(156, 39, 176))
        paletteColors.add(Color.rgb(103, 58, 183))
        paletteColors.add(Color.rgb(63, 81, 181))
        paletteColors.add(Color.rgb(33, 150, 243))
        paletteColors.add(Color.rgb(3, 169, 244))
        paletteColors.add(Color.rgb(0, 188, 212))
        paletteColors.add(Color.rgb(0, 150, 136))
        paletteColors.add(Color.rgb(76, 175, 80))
        paletteColors.add(Color.rgb(139, 195, 74))
        paletteColors.add(Color.rgb(205, 220, 57))
        paletteColors.add(Color.rgb(255, 235, 59))
        paletteColors.add(Color.rgb(255, 193, 7))
        paletteColors.add(Color.rgb(255, 152, 0))
        paletteColors.add(Color.rgb(255, 87, 34))
        paletteColors.add(Color.rgb(121, 85, 72))
        paletteColors.add(Color.rgb(158, 158, 158))
        paletteColors.add(Color.rgb(96, 125, 139))
        paletteColors.add(Color.WHITE)

        // 6x6x6 grid of evenly spaced RGB shades, followed by the palette colours
        for (red in 0..5) {
            for (green in 0..5) {
                for (blue in 0..5) {
                    colors.add(Color.rgb(red * 50, green * 50, blue * 50))
                }
            }
        }
        for (color in paletteColors) {
            colors.add(color)
        }
        // Sorting after all additions interleaves the palette with the grid, so positions refer to
        // the sorted order.
        Collections.sort(colors, ColorComparator)

        list.adapter = ColorAdapter(mainActivity, colors)
        list.layoutManager = GridLayoutManager(mainActivity, 5)
        fab.setImageResource(R.drawable.ic_check)
        // Restores the button state for a selection kept from an earlier view.
        setFabActive(selectedPosition != -1)
    }

    inner class ColorAdapter(context: Context, colors: MutableList<Int>) : NoteAdapter<Int>(context, colors) {

        /**
         * Only the selected cell gets a visible check; every other cell binds it as transparent.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val color = items[position]
            if (holder is ColorViewHolder) {
                (holder.circle.background as GradientDrawable).setColor(color)
                holder.check.setTextColor(
                    if (selectedPosition == position) {
                        // dark check mark on light colours, light one on dark colours
                        if (1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255 < 0.5) Color.BLACK else Color.WHITE
                    } else {
                        Color.TRANSPARENT
                    }
                )
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, type: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.i_color, parent, false)
            return ColorViewHolder(view)
        }

        inner class ColorViewHolder(view: View) : RecyclerView.ViewHolder(view) {

            var circle: ImageView = view.findViewById(R.id.iv_circle)
            var check: TextView = view.findViewById(R.id.tv_check)

            init {
                itemView.setOnClickListener {
                    // The listener receives the position before selectedPosition is updated.
                    colorListener?.onColorSelected(adapterPosition)
                    selectedPosition = adapterPosition
                    setFabActive(selectedPosition != -1)
                    // A full rebind is what clears the check on the previously selected cell.
                    notifyDataSetChanged()
                }
                // Starts hidden until binding decides whether this cell is the selected one.
                check.setTextColor(Color.TRANSPARENT)
            }
        }
    }
}
