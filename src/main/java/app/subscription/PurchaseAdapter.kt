/*
 * Binds SkuDetails rows for the subscription list, with title and description from
 * PurchaseManager.getSubscriptionText. The price line and its colour depend on whether
 * PurchaseManager reports the product as subscribed. A row tap is forwarded to itemClickListener
 * with the row's adapter position.
 */
package app.subscription

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ads.rewarded.PurchaseManager
import app.form.NoteAdapter
import app.util.getPeriodText
import com.android.billingclient.api.SkuDetails
import com.qualelia.footballsession.goalkeeper.R

class PurchaseAdapter(context: Context) : NoteAdapter<SkuDetails>(context) {

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val product = items[position]
        if (holder is PurchaseViewHolder) {

            val manager = PurchaseManager
            // Decides both the price text and its colour: accent when subscribed, white otherwise.
            val subscribed = manager.isSubscribedTo(product)
            // Only the two yearly SKUs get their own icon; any other SKU keeps the row's icon.
            val skuRes = when (product.sku) {
                "subs_optimum_yearly" -> PurchaseManager.SkuRes(R.drawable.subs_optimum, -1, -1)
                "subs_comprehensive_yearly" -> PurchaseManager.SkuRes(R.drawable.subs_comprehensive, -1, -1)
                else -> PurchaseManager.SkuRes()
            }

            // All text and icon binding is skipped when the adapter has no context.
            context?.apply {
                val color = getColor(if (subscribed) R.color.colorAccent else R.color.white)
                val textAndDesc = manager.getSubscriptionText(product.sku)
                holder.titleView.text = textAndDesc.title
                holder.contentView.text = textAndDesc.description
                // Three cases: subscribed shows the upper-cased subscribed label plus the current
                // subscription's end date; a price string exactly equal to "0.00" shows FREE; any
                // other price shows the price followed by its period text.
                val priceText =  if (subscribed) "${getString(R.string.subscribed).toUpperCase()} ${PurchaseManager.currentSubscription?.getEndDateInString()?.toUpperCase()}" else if(product.price == "0.00") "FREE" else "${product.price} ${product.getPeriodText()}"
                holder.priceView.text = priceText
                holder.priceView.setTextColor(color)

                // A drawable of -1 leaves the icon background untouched.
                if (skuRes.drawable != -1) holder.icon.background = resources?.getDrawable(skuRes.drawable, null)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): RecyclerView.ViewHolder {
        return PurchaseViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.i_purchase, parent, false))
    }

    inner class PurchaseViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val icon: ImageView = view.findViewById(R.id.iv_image)
        val titleView: TextView = view.findViewById(R.id.tv_title)
        val contentView: TextView = view.findViewById(R.id.tv_content)
        val priceView: TextView = view.findViewById(R.id.tv_price)

        init {
            itemView.setOnClickListener {
                // A listener must be set before any row is tapped.
                itemClickListener!!.onItemClick(it, adapterPosition)
            }
        }
    }
}
