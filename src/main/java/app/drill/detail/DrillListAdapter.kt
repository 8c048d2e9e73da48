package app.drill.detail

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import app.ads.rewarded.PurchaseManager
import com.qualelia.footballsession.model.Drill

internal class DrillListAdapter(context: Context, items: List<Drill>) : DrillAdapter(context, items) {

    public override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        if (holder is DrillAdapter.DrillViewHolder) {
            val drill = items[position]

            // Both flags are negated. Unlocked drills, and drills outside the
            // GOALKEEPING_COMMUNITY_LEVEL programme, pass true. itemClickListener must be set
            // before binding.
            PurchaseManager.bindSubscribeButton(context, holder.itemView, holder.lockImage, !PurchaseManager.isDrillLocked(drill), !(drill.programmes.any { it.code == "GOALKEEPING_COMMUNITY_LEVEL" }), position, itemClickListener!!)
        }
    }

}
