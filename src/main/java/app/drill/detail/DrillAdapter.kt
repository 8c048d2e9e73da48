/*
 * Turns a list of drills into rows. onCreateViewHolder inflates the row layout and a
 * DrillViewHolder, which finds its views and builds the corner tag views once. onBindViewHolder
 * fills the title, the two theme names, the lock and subscribe state from PurchaseManager, the
 * visible corner tags and the diagram image. Row taps and the subscribe handling both go to the
 * itemClickListener inherited from NoteAdapter, so it has to be assigned before the first row is
 * created.
 */
package app.drill.detail

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.form.NoteAdapter
import app.loader.FootballDataStore
import app.loader.SessionRecordManager
import app.loader.FootballApi
import app.ads.rewarded.PurchaseManager
import app.widget.FourCornerTagBuilder
import com.squareup.picasso.Picasso
import com.google.android.flexbox.FlexboxLayout
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.model.Drill

open class DrillAdapter(context: Context, items: List<Drill>) : NoteAdapter<Drill>(context, items.toMutableList()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.i_drill, parent, false)
        return DrillViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Only DrillViewHolder rows are filled; any other holder is left as it is.
        if (holder !is DrillViewHolder) return

        val drill = items[position]
        // The template always yields a String, so a theme lookup that returns null shows as the
        // text null; the two names go on separate lines of contentText.
        val primTheme = "${FootballDataStore.primaryThemes[drill.primary_theme]}"
        val secTheme = "${FootballDataStore.secondaryThemes[drill.secondary_theme]}"

        holder.apply {
            titleText.text = drill.title
            contentText.text = "$primTheme\n$secTheme"

            // Row lock and subscribe handling depend on isDrillUnlocked and on whether the filter's
            // programme code is GOALKEEPING_ADVANCED_PATHWAYS. itemClickListener must be set
            // before the first bind, or the !! throws.
            PurchaseManager.bindSubscribeButton(
                    context,
                    itemView,
                    lockImage,
                    !PurchaseManager.isDrillUnlocked(drill),
                    SessionRecordManager.filter.programme?.code == "GOALKEEPING_ADVANCED_PATHWAYS",
                    position,
                    itemClickListener!!
            )

            // Every tag is set on each bind, since a holder may be bound again for another drill.
            // A tag is shown when its key is in fourCorners: for example, fourCorners [1, 3] shows
            // the tags keyed 1 and 3 and hides the rest.
            val corners = drill.fourCorners?.toMutableList()
            if (corners != null) {
                for (i in 0 until cornerViews.size()) {
                    val cornerView = cornerViews.valueAt(i)
                    cornerView.visibility = if (corners.contains(cornerViews.keyAt(i))) View.VISIBLE else View.GONE
                }
            } else {
                // With no fourCorners at all, every tag is hidden.
                for (i in 0 until cornerViews.size()) {
                    val cornerView = cornerViews.valueAt(i)
                    cornerView.visibility = View.GONE
                }
            }

            // Load the drill diagram
            Picasso.get()
                    .load(FootballApi.buildUrl(drill.diagram))
                    .run {
                        // fit and centerCrop scale the image to the ImageView's size and crop the
                        // overflow; the launcher icon shows until the load ends.
                        centerCrop()
                        fit()
                        placeholder(R.mipmap.ic_launcher)
                        into(drillImage, null)
                    }
        }
    }

    inner class DrillViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val itemLayout: ConstraintLayout = itemView.findViewById(R.id.item_layout)
        val drillImage: ImageView = itemView.findViewById(R.id.iv_drill)
        val lockImage: ImageView = itemView.findViewById(R.id.iv_lock)
        val titleText: TextView = itemView.findViewById(R.id.tv_title)
        val contentText: TextView = itemView.findViewById(R.id.tv_content)
        val addedText: TextView = itemView.findViewById(R.id.tv_added)

        val fourCornerLayout: FlexboxLayout = itemView.findViewById(R.id.l_fourcorner_layout)
        /**
         * Tags are built once per holder, then looked up by key in onBindViewHolder.
         */
        val cornerViews = FourCornerTagBuilder().createTags(this@DrillAdapter.context, fourCornerLayout)

        init {
            // adapterPosition can be -1 when the holder is no longer attached, and it is passed on
            // unchecked; FavouriteClickListener is one listener that checks the range.
            itemView.setOnClickListener {
                itemClickListener!!.onItemClick(it, adapterPosition)
            }
        }
    }
}
