/*
 * Shows a session's drills grouped under phase headers, where each row's type is 0 for a phase
 * header and 1 for a drill. The rows are rebuilt from
 * FootballDataStore.getSessionDrillItems(session) when the adapter is built and again after each
 * removal, so they follow session.drills. Binding fills each drill row with its title, themes,
 * lock state from PurchaseManager, four-corner tags and a diagram loaded with Picasso. Only drill
 * rows get a click handler, which passes the view and its adapter position to itemClickListener.
 */
package app.session.list

import android.content.Context
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.ads.rewarded.PurchaseManager
import app.form.NoteAdapter
import app.loader.FootballApi
import app.loader.FootballDataStore
import app.loader.SessionHolder
import app.widget.FourCornerTagBuilder
import com.squareup.picasso.Picasso
import com.google.android.flexbox.FlexboxLayout
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.model.Drill
import com.qualelia.footballsession.model.ListItem
import com.qualelia.footballsession.model.Phase
import com.qualelia.footballsession.model.Session
import java.util.Date

class DrillListAdapter(context: Context, val session: Session) : NoteAdapter<ListItem<Phase, Drill>>(context) {
    init {
        items = FootballDataStore.getSessionDrillItems(session)
    }

    override fun removeItem(position: Int) {
        // The position must point at a drill row, because its entry is cast to Drill. The session
        // is changed, stamped with a new date and saved before the rows are rebuilt.
        session.drills.remove(items[position].entry as Drill)
        session.updatedDate = Date()
        SessionHolder.save()
        // Rebuilding from the session, instead of removing one row, keeps the headers and
        // positions in step with session.drills, so every row is redrawn.
        items = FootballDataStore.getSessionDrillItems(session)
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int {
        // The row type chooses the layout: 0 gives a header and 1 gives a drill, matching
        // onCreateViewHolder.
        return items[position].type
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        // Both the holder class and the row type must agree, otherwise nothing is bound.
        if (holder is HeaderViewHolder && items[position].type==0) {
            holder.titleView.text = (item.section as Phase).title
        }
        if (holder is DrillViewHolder &&  items[position].type==1) {
            val drill = item.entry as Drill
            val primaryTheme: String = FootballDataStore.primaryThemes[drill.primary_theme].toString()
            val secondaryTheme: String = FootballDataStore.secondaryThemes[drill.secondary_theme].toString()
            holder.titleText.text = drill.title
            holder.contentText.text = "$primaryTheme\n$secondaryTheme"
            // The added label is always hidden in this list.
            holder.addedText.visibility = View.GONE

            // The lock and subscribe button show whenever PurchaseManager reports the drill as not
            // unlocked.
            var showSubscribe: Boolean = !PurchaseManager.isDrillUnlocked(drill)
            // isElite is true only when the session's programme code equals this string. A null
            // programme gives false.
            var isElite = session.programme?.code == "GOALKEEPING_ADVANCED_PATHWAYS"
            PurchaseManager.bindSubscribeButton(context, holder.itemView, holder.lockView, showSubscribe, isElite, position, itemClickListener!!)
            val cornerList = drill.fourCorners?.toMutableList()
            if (cornerList != null) {
                // Each tag view stays visible only if fourCorners contains its key. For example,
                // if fourCorners holds only key 2, only the tag stored under key 2 shows.
                for (j in 0 until holder.cornerViews.size()) {
                    holder.cornerViews.valueAt(j).visibility = if (cornerList.contains(holder.cornerViews.keyAt(j))) View.VISIBLE else View.GONE
                }
            } else {
                // With no fourCorners every tag is hidden, so a reused row keeps no tags from an
                // earlier drill.
                for (j in holder.cornerViews.size() - 1 downTo 0) {
                    holder.cornerViews.valueAt(j).visibility = View.GONE
                }
            }
            Picasso.get().apply {
                // A null diagram passes an empty path to buildUrl. The launcher icon stands in
                // while the image loads.
                FootballApi.buildUrl(drill.diagram ?: "").apply {
                    load(this).apply {
                        placeholder(R.mipmap.ic_launcher)
                    }.into(holder.diagramView, null)
                }
            }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Only type 0 gets the header layout. Every other type becomes a drill row.
        val isHeaderType: Boolean = viewType == 0
        val titleView = LayoutInflater.from(parent.context).inflate(if (isHeaderType) R.layout.i_practice_header else R.layout.i_drill, parent, false)
        return if (isHeaderType) HeaderViewHolder(titleView) else DrillViewHolder(titleView)
    }
    inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cl: ConstraintLayout = itemView.findViewById(R.id.cl)
        val titleView: TextView = itemView.findViewById(R.id.tv_title)
    }
    inner class DrillViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val diagramView: ImageView = itemView.findViewById(R.id.iv_drill)
        val lockView: ImageView = itemView.findViewById(R.id.iv_lock)
        val titleText: TextView = itemView.findViewById(R.id.tv_title)
        val contentText: TextView = itemView.findViewById(R.id.tv_content)
        val addedText: TextView = itemView.findViewById(R.id.tv_added)
        val cornerLayout: FlexboxLayout = itemView.findViewById<FlexboxLayout>(R.id.l_fourcorner_layout)
        /**
         * The tag views are created once for each holder inside cornerLayout. Binding then only
         * toggles their visibility.
         */
        val cornerViews: SparseArray<View> = FourCornerTagBuilder().createTags(context, cornerLayout)

        init {
            // The position is read at click time, so it reflects any shifts in the list since
            // binding.
            itemView.setOnClickListener(View.OnClickListener { view: View ->
                itemClickListener!!.onItemClick(view, adapterPosition)
            })
        }
    }


}
