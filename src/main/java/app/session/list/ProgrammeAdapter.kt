/*
 * Binds goalkeeping programmes into cards. The background drawable is picked by programme code,
 * and each card shows the title and short hint. The lock icon is hidden for every row. When a view
 * is recycled, its background drawable is cleared. Row taps are forwarded to itemClickListener
 * with the current adapter position.
 */
package app.session.list

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ads.rewarded.PurchaseManager
import app.form.NoteAdapter
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.model.Programme

class ProgrammeAdapter(context: Context, items: MutableList<Programme>)
    : NoteAdapter<Programme>(context, items) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int)
            : RecyclerView.ViewHolder = ProgrammeViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.i_reporttype, parent, false))

    /**
     * Clearing the background stops a recycled card from showing the previous programme's drawable
     * until the next bind sets one.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (holder is ProgrammeViewHolder) {
            holder.backgroundView.background = null
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        (holder as? ProgrammeViewHolder)?.let {
            // Only the exact code GOALKEEPING_COMMUNITY_LEVEL gets the community drawable. Any
            // other code, including null, gets the advanced one.
            val bg = if (item.code == "GOALKEEPING_COMMUNITY_LEVEL")
                R.drawable.d_comm_programme else R.drawable.d_adv_programme
            if (PurchaseManager.currentSubscription?.sku == "subs_optimum_yearly"
                    || PurchaseManager.currentSubscription?.sku == "subs_comprehensive_yearly"
                    && item.code == "GOALKEEPING_COMMUNITY_LEVEL") {
                // the lock is hidden below for every programme
            }
            it.lockView.visibility = View.GONE
            val v = it.backgroundView
            // The drawable is left null when context is null.
            v.background = context?.getDrawable(bg)
            it.titleView.text = item.title
            it.subtitleView.text = item.short_hint
            item.short_hint?.let { h -> it.subtitleView.text = h }
        }

    }

    inner class ProgrammeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleView: TextView = view.findViewById(R.id.tv_title)
        val subtitleView: TextView = view.findViewById(R.id.tv_content)
        val backgroundView: ImageView = view.findViewById(R.id.iv_background)
        val lockView: ImageView = view.findViewById(R.id.iv_lock)

        /**
         * Clicks pass adapterPosition, read at tap time, and require itemClickListener to be set
         * first.
         */
        init {
            itemView.setOnClickListener {
                itemClickListener!!.onItemClick(it, adapterPosition) }
        }
    }
}
