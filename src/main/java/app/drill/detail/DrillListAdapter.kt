package app.drill.detail

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import app.ads.rewarded.PurchaseManager
import com.qualelia.footballsession.model.Drill

class DrillListAdapter(context: Context, items: List<Drill>) : DrillAdapter(context, items) {

    public override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        if (holder is DrillAdapter.DrillViewHolder) {
            val drill = items[position]

            // Both flags are negated. Locked drills, and drills outside the
            // GOALKEEPING_COMMUNITY_LEVEL programme, pass true. itemClickListener must be set
            // before binding.
            PurchaseManager.bindSubscribeButton(context, holder.itemView, holder.lockImage, !PurchaseManager.isDrillUnlocked(drill), !(drill.programmes_.any { it.code == "GOALKEEPING_COMMUNITY_LEVEL" }), position, itemClickListener!!)
        }
    }

}
