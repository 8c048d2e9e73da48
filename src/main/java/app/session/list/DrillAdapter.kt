/*
 * Shows the drills for the current session and marks each one by whether the session already
 * includes it. After the base class binds a row, drills in session.drills get the added label and
 * a light gray background, and other drills get the primary light colour. The lock and subscribe
 * button are then set up through PurchaseManager. Removing a row takes the drill out of both the
 * session and this adapter's items.
 */
package app.session.list

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.ads.rewarded.PurchaseManager
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.model.Drill
import com.qualelia.footballsession.model.Session

class DrillAdapter(context: Context, internal var session: Session, drills: MutableList<Drill>)
    : app.drill.detail.DrillAdapter(context, drills) {

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        (holder as? DrillViewHolder)?.let {
            val item = items[position]
            // contains relies on Drill equality, and the same test picks the background colour
            // below.
            it.addedText.visibility = if (session.drills.contains(item)) View.VISIBLE else View.GONE
            // The background is only set when a context is present, so it stays unchanged if
            // context is null.
            context?.let { c ->
                val colorId = if (session.drills.contains(item)) R.color.colorLightGray else R.color.colorPrimaryLight
                it.itemLayout.setBackgroundColor(c.getColor(colorId))
            }

            // The locked flag is the negation of isDrillUnlocked. The advanced flag is true only
            // for the GOALKEEPING_ADVANCED_PATHWAYS programme. itemClickListener must be set
            // before binding, or the !! throws.
            PurchaseManager
                    .bindSubscribeButton(context, holder.itemView,
                            it.lockImage,
                            !PurchaseManager.isDrillUnlocked(item),
                            session.programme?.code == "GOALKEEPING_ADVANCED_PATHWAYS",
                            position, itemClickListener!!)
        }
    }

    override fun removeItem(position: Int) {
        // The drill must be read from items before removeAt, because reversing these two steps
        // would remove the next drill from the session, or fail on the last index.
        session.drills.remove(items[position])
        items.removeAt(position)
        // A full refresh rebinds every row, so the positions handed to bindSubscribeButton match
        // the shortened list.
        notifyDataSetChanged()
    }

}
