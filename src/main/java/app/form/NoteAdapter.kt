/*
 * Backs a RecyclerView whose rows are all inflated from one layout, keeping a visible list plus a
 * full copy that prefix filtering reads from. updateItems diffs the old visible list against the
 * new one, dispatches the changes, then refills the full copy. ItemFilter writes its matches back
 * into the visible list when it publishes. Row clicks go to an externally set listener along with
 * the adapter position.
 */
package app.form

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.qualelia.footballsession.goalkeeper.R

/**
 * Rows shown come from items, while allItems keeps the full set last passed to updateItems so
 * filtering always searches the full set.
 */
open class NoteAdapter<T>(
    val context: Context,
    var items: MutableList<T> = mutableListOf<T>()
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface ItemClickListener {
        fun onItemClick(view: View, position: Int)
    }
    private val allItems: MutableList<T> = mutableListOf()
    var itemClickListener: ItemClickListener? = null

    @SuppressLint("DefaultLocale")
    inner class ItemFilter : Filter() {
        /**
         * Keeps items whose lowercased toString starts with the trimmed, lowercased constraint;
         * only the constraint is trimmed. For example, " Ke " becomes "ke", which matches "Keeper
         * drill" but not "Drill keeper". A blank constraint keeps every item, and a null one is
         * searched as the text "null".
         */
        override fun performFiltering(constraint: CharSequence?): FilterResults {

            val filteredList: ArrayList<T> = ArrayList()

            // allItems contains all of the items we gave to the adapter
            for (item in allItems) {
                val str = item.toString().toLowerCase()
                val strCon = constraint.toString().toLowerCase()
                if (str.startsWith(strCon.trim())) {
                    filteredList.add(item)
                }
            }

            val results = FilterResults()
            results.values = filteredList
            results.count = filteredList.size

            return results
        }

        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            if (results != null) {
                // The matches replace the visible list, but allItems is left as it was, so a later
                // filter still searches every item.
                items = results.values as MutableList<T>
                notifyDataSetChanged()
            }
        }
    }

    inner class NoteViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleView: TextView = view.findViewById(R.id.title)
        val descriptionView: TextView = view.findViewById(R.id.description)
        val dateView: TextView = view.findViewById(R.id.date)

        init {
            val layout: RelativeLayout = view.findViewById(R.id.layout)
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // itemClickListener must be set before any row is clicked, since it is
                    // dereferenced with !!.
                    itemClickListener!!.onItemClick(v!!, adapterPosition)
                }
            })
        }
    }

    init {
        // Runs after the property initializers, so allItems already exists. Diffing items against
        // itself dispatches no changes and only copies the constructor list into allItems.
        updateItems(items)
    }

    override fun getItemCount(): Int {
        return items.size
    }
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.i_test, viewGroup, false)
        return NoteViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    }

    fun getItem(position: Int): T? {
        return items[position]
    }

    open fun removeItem(position: Int){
        // Removes the row by position from the visible list, then removes the first equal item
        // from allItems, so it also drops out of later filter results.
        allItems.remove(items.removeAt(position))
        notifyDataSetChanged()
    }

    /**
     * DiffCallback holds the old list, so the diff is computed before items is swapped; by the
     * time the updates are dispatched, the adapter already reports the new list.
     */
    fun updateItems(newItems: MutableList<T>) {
        val diffCallback = DiffCallback(items, newItems)
        val diffResult = DiffUtil.calculateDiff(diffCallback)
        this.items = newItems
        diffResult.dispatchUpdatesTo(this)
        // allItems is a separate copy, while newItems itself becomes the visible list.
        allItems.clear()
        for(item in newItems){
            allItems.add(item)
        }
    }
}
