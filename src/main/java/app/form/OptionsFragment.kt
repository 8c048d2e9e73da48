/*
 * Shows a titled list of items, built through the instance factory, which stores the items, title,
 * listener and optional note on the new fragment. When the view is created, it reports the screen
 * to Firebase Analytics unless the device is a Test Lab device. It shows the note only if the note
 * is not blank, and shows a blank-state header and description when there are no items. It then
 * fills a ListView with rows in alternating colours. Each label and each tap goes through the
 * OptionListener as a Slot carrying the item and the last value given to setSelectedPosition.
 */
package app.form

import android.content.res.Resources
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.firebase.analytics.FirebaseAnalytics
import com.qualelia.footballsession.goalkeeper.R
import kotlin.math.roundToInt

class OptionsFragment : Fragment(), ItemSelectListener {

    private var items: Collection<*>? = null
    private var title: String? = null
    private var listener: OptionListener? = null
    /**
     * Stays -1 until setSelectedPosition is called. It is copied into the index of every Slot, for
     * labels and clicks alike, so it is not the position of the tapped row.
     */
    private var selectedPosition = -1
    private var emptyMessage = ""

    private lateinit var tvHanging: TextView
    private lateinit var tvBlankHeader: TextView
    private lateinit var tvBlankDescription: TextView

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun setSelectedPosition(position: Int) {
        selectedPosition = position
    }

    /**
     * Reapplies the title whenever visibility flips, in either direction, as onResume also does.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        val parent = activity
        parent?.title = title
    }

    override fun onResume() {
        super.onResume()
        val parent = activity
        parent?.title = title
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // SHOW THE SCREEN
        return inflater.inflate(R.layout.tf_options, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // ANALYTICS (skipped on Firebase Test Lab devices)
        val host = activity
        val screen = title
        // Reads the system setting that Test Lab devices expose; a missing host or any value other
        // than "true" counts as a normal device.
        val onTestDevice = if (host != null) {
            val testLab = Settings.System.getString(host.contentResolver, "firebase.test.lab")
            Log.d("isFirebaseTestDevice", ("true" == testLab).toString())
            "true" == testLab
        } else {
            false
        }
        if (!onTestDevice) {
            Log.d("ANALYTIC-byScreen", screen.toString())
            // Reporting needs both a screen name and an activity; without either, only the log
            // line is written.
            if (screen != null && host != null) {
                FirebaseAnalytics.getInstance(host).setCurrentScreen(host, screen, null)
            }
        }

        // HANGING NOTE
        tvHanging = view.findViewById(R.id.tv_hanging)
        tvHanging.text = emptyMessage
        tvHanging.visibility = if (emptyMessage.isBlank()) View.GONE else View.VISIBLE

        // BLANK STATE
        tvBlankHeader = view.findViewById(R.id.tv_blank_header)
        tvBlankDescription = view.findViewById(R.id.tv_blank_description)
        tvBlankHeader.text = getString(R.string.no_options)
        tvBlankDescription.text = getString(R.string.no_options_text)
        // items stays null unless instance set it, and null counts as empty here.
        tvBlankHeader.visibility = if (items.isNullOrEmpty()) View.VISIBLE else View.GONE
        tvBlankDescription.visibility = if (items.isNullOrEmpty()) View.VISIBLE else View.GONE

        // LIST COMPONENT
        val listView = view.findViewById<ListView>(R.id.list)
        // A null items collection becomes an empty array, so the list shows no rows.
        listView.adapter = object : ArrayAdapter<Any>(
            context!!,
            R.layout.i_simple,
            items?.toTypedArray() ?: arrayOf()
        ) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                val listItem = super.getView(position, convertView, parent) as TextView
                // Even rows get the heavy shade and odd rows the light one: positions 0, 2 and 4
                // are heavy, 1 and 3 light.
                when (position % 2) {
                    0 -> context.resources?.let {
                        listItem.setBackgroundColor(
                            it.getColor(
                                R.color.colorHeavyDarkBrownGray,
                                null
                            )
                        )
                    }
                    else -> context.resources?.let {
                        listItem.setBackgroundColor(
                            it.getColor(
                                R.color.colorLightDarkBrownGray,
                                null
                            )
                        )
                    }
                }
                val slot = Slot()
                slot.value = getItem(position)
                slot.index = selectedPosition
                // Without a listener, the label falls back to the item's toString.
                listItem.text = listener?.formatLabel(slot) ?: slot.value.toString()
                listItem.setTextColor(activity!!.resources.getColor(R.color.colorText, null))
                // Converts 18 dp to pixels with the system density, e.g. 18 × 2.0 = 36 px on a
                // density-2 screen, and applies it to all four sides.
                val gap = (18f * Resources.getSystem().displayMetrics.density).roundToInt()
                listItem.setPadding(gap, gap, gap, gap)
                listItem.textSize = 20f
                return listItem
            }
        }
        // Builds a fresh Slot from the clicked item; its index is selectedPosition, not the
        // clicked position.
        listView.onItemClickListener = AdapterView.OnItemClickListener { parent, _, position, _ ->
            val slot = Slot()
            slot.value = parent.getItemAtPosition(position)
            slot.index = selectedPosition
            listener?.onOptionClick(slot)
        }
    }

    companion object {
        fun instance(
            items: Collection<*>,
            title: String,
            listener: OptionListener,
            emptyMessage: String?
        ) = OptionsFragment().apply {
            this.items = items
            this.title = title
            this.listener = listener
            // A null message is stored as an empty string, which later hides the hanging note.
            this.emptyMessage = emptyMessage.orEmpty()
        }
    }

}
