/*
 * Lists purchasable subscriptions, loading them on every resume and on pull-to-refresh. Each load
 * resets the activity's billing manager and queries the SKUs in PurchaseManager.skus as "subs"
 * products. The callback swaps the results into the adapter, updates the empty state and stops the
 * refresh spinner. A row tap either blocks a downgrade with a dialog or stores the chosen product
 * in PurchaseManager.productDetails before opening PurchaseDetail.
 */
package app.subscription

import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import app.ads.BillingManager.ProductQuery
import app.ads.rewarded.PurchaseManager
import app.fragment.FragmentHelper
import app.form.NoteAdapter
import app.form.SwipeRefreshFragment
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsResponseListener
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.view.MainActivity

class SubscriptionFragment : SwipeRefreshFragment<SkuDetails>() {

    override fun onRefresh() {
        loadSubscriptions()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setBlankText(getString(R.string.no_purchasable_items), getString(R.string.purchase_empty_state_body))

        activity?.let { activity ->
            activity.title = getString(R.string.subscription)

            val adapter = PurchaseAdapter(activity)
            adapter.itemClickListener = SubscriptionClickListener(adapter, activity, this)

            setupRecycler(activity, adapter, false)
        }

        // This screen has no add action, so the button is hidden.
        fab.visibility = View.GONE
    }

    override fun onResume() {
        super.onResume()
        loadSubscriptions()
    }

    fun loadSubscriptions() {

        // Returns without querying when the fragment has no activity.
        val mainActivity = activity as MainActivity? ?: return

        mainActivity.billingManager.reset()
        mainActivity.billingManager.queryProducts(ProductQuery(mainActivity.billingManager, PurchaseManager.skus.toList(), "subs", object : SkuDetailsResponseListener {
            override fun onSkuDetailsResponse(responseCode: Int, details: List<SkuDetails>?) {
                // A null result becomes an empty list, so updateBlankState shows the empty-state
                // text instead of a stale list.
                adapter?.items = details?.toMutableList() ?: listOf<SkuDetails>().toMutableList()
                // Setting the adapter again makes the RecyclerView rebind from the new items.
                recycler.adapter = adapter
                updateBlankState()
                refreshLayout.isRefreshing = false
            }
        }))
    }

    class SubscriptionClickListener(private val adapter: PurchaseAdapter, private val host: FragmentActivity, private val fragment: SubscriptionFragment) : NoteAdapter.ItemClickListener {
        override fun onItemClick(v: View, position: Int) {

            val purchaseManager = PurchaseManager
            val activeSubscription = purchaseManager.currentSubscription
            // Blocks only the move from subs_optimum_yearly to subs_comprehensive_yearly; with no
            // active subscription, the safe call yields null and the tap falls through to the
            // purchase screen.
            if (activeSubscription?.sku == "subs_optimum_yearly" && adapter.items[position].sku == "subs_comprehensive_yearly") {
                // a yearly optimum subscription cannot be swapped for the cheaper plan until it expires
                val title = fragment.getString(R.string.purchase_no_downgrade_title)
                val message = "You currently have an active subscription that ends ${activeSubscription?.getEndDateInString()}, you must let this expire before you can downgrade"
                // Sixteen density-independent pixels converted to pixels, for example 32 at
                // density 2.0.
                val padding = Math.round(host.resources.displayMetrics.density * 16)
                val titleView = TextView(host)
                titleView.text = title
                titleView.textSize = 20f
                titleView.setTypeface(titleView.typeface, Typeface.BOLD_ITALIC)
                titleView.setPadding(padding, padding, padding, padding)
                val messageView = TextView(host)
                messageView.text = message
                messageView.textSize = 16f
                messageView.setPadding(padding, padding, padding, padding)
                val layout = LinearLayout(host)
                layout.orientation = LinearLayout.VERTICAL
                layout.addView(titleView)
                layout.addView(messageView)
                AlertDialog.Builder(host)
                    .setCancelable(true)
                    .setView(layout)
                    .setPositiveButton("OK", null)
                    .show()
                return
            }

            // Set before PurchaseDetail is shown, so the shared value is in place when that
            // fragment is created.
            PurchaseManager.productDetails = adapter.items[position]
            FragmentHelper.showFragment(host, PurchaseDetail())
        }
    }
}
