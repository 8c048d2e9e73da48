/*
 * Shows one subscription product and lets the user either buy it or, when already subscribed, open
 * the store's subscription page. onViewCreated copies PurchaseManager.productDetails into the
 * shared skuDetails, fills the views, and registers this fragment as a purchase listener;
 * onDestroyView unregisters it. A purchase tap sets pendingPurchase and starts a billing flow that
 * may replace the current subscription. onPurchasesUpdated then shows a thank-you dialog once that
 * product is reported as subscribed.
 */
package app.subscription

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import app.ads.rewarded.PurchaseFlowRequest
import app.ads.rewarded.PurchaseManager
import app.ads.rewarded.PurchaseManager.PurchaseListener
import app.fragment.ColorUtils
import app.fragment.FragmentHelper
import app.util.getPeriodText
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.view.MainActivity
import java.util.Locale
import kotlin.math.roundToInt

class PurchaseDetail : Fragment(), PurchaseListener {
    companion object {
        /**
         * Shared by every instance and by PurchaseClickListener; it starts as a product parsed
         * from empty JSON and is overwritten on each view creation, so it holds the product of the
         * latest view.
         */
        var skuDetails: SkuDetails = SkuDetails("{}")
    }

    private lateinit var tvTitle: TextView
    private lateinit var tvPrice: TextView
    private lateinit var tvDescription: TextView
    private lateinit var tvBody: TextView
    private lateinit var btnPurchase: Button
    /**
     * Stays false until a purchase tap, so purchase updates arriving before any tap never open the
     * thank-you dialog.
     */
    private var pendingPurchase = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.f_purchase_detail, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Log.d("Billing-Detail", "onDestroyView()")
        // Stop receiving purchase updates once the view is gone.
        PurchaseManager.removePurchaseListener(this)
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        tvTitle       = view.findViewById(R.id.tv_title)
        tvPrice       = view.findViewById(R.id.tv_price)
        tvDescription = view.findViewById(R.id.tv_description)
        tvBody        = view.findViewById(R.id.tv_body)
        val ivImage        = view.findViewById<ImageView>(R.id.iv_image)
        btnPurchase = view.findViewById(R.id.btn_purchase)

        tvBody.movementMethod = ScrollingMovementMethod()

        skuDetails = PurchaseManager.productDetails
        val isSubscribed = PurchaseManager.isSubscribedTo(skuDetails)

        val color = if (isSubscribed) requireContext().getColor(R.color.colorAccent) else requireContext().getColor(R.color.white)

        // Subscribed shows the upper-cased subscribed label and end date; a price exactly equal to
        // 0.00 shows FREE; otherwise the price and its period text are shown, such as 4.99
        // followed by getPeriodText().
        val priceText = if (isSubscribed) {
            "${getString(R.string.subscribed).toUpperCase(Locale.getDefault())} ${PurchaseManager.currentSubscription?.getEndDateInString()?.toUpperCase(Locale.getDefault())}"
        } else if (skuDetails.price == "0.00") {
            "FREE"
        } else {
            "${skuDetails.price} ${skuDetails.getPeriodText()}"
        }

        val details = PurchaseManager.getSubscriptionText(skuDetails.sku)

        tvTitle.text      = details.title
        tvDescription.text = details.description
        tvPrice.text      = priceText
        tvPrice.setTextColor(color)
        context?.also { context ->
            tvBody.text = ColorUtils.formatContent(context, details.content)
        }
        btnPurchase.text  = getString(if (isSubscribed) R.string.manage else R.string.subscribe)

        // The cast throws if the host is not MainActivity, and the click listener needs it for
        // billingManager.
        val mainActivity = activity as MainActivity
        // Cuts the title at the last space-and-parenthesis, then lower-cases and capitalizes it,
        // so Monthly Plan (Keeper) becomes Monthly plan; a title without that marker is only
        // re-cased.
        if (skuDetails.title.lastIndexOf(" (") != -1) {
            mainActivity.title = skuDetails.title.substring(0, skuDetails.title.lastIndexOf(" (")).toLowerCase(Locale.getDefault()).capitalize()
        } else {
            mainActivity.title = skuDetails.title.toLowerCase(Locale.getDefault()).capitalize()
        }

        // isSubscribed is captured now, so the button keeps its manage or subscribe behavior until
        // the view is rebuilt.
        btnPurchase.setOnClickListener(PurchaseClickListener(mainActivity, this, isSubscribed))

        PurchaseManager.addPurchaseListener(this)
    }

    override fun onPurchasesUpdated(purchases: List<Purchase>) {
        // Both checks must hold: a tap started a purchase, and the product is now reported as
        // subscribed.
        if (pendingPurchase && PurchaseManager.isSubscribedTo(skuDetails)) {
            // Entitlement to this SKU was just granted.
            for (purchase in purchases) {
                // Only the first matching purchase is handled, and the method returns after it
                // even when there is no activity and no dialog appears.
                if (purchase.sku == skuDetails.sku) {
                    val act = activity
                    if (act != null) {
                        FragmentHelper.tags.add(PurchaseDetail::class.java.name)
                        // substringBeforeLast returns the whole title when the marker is missing,
                        // which matches how the screen title is trimmed.
                        val pay = "Thank you for subscribing to the " + skuDetails.title.substringBeforeLast(" (") + ". " +
                            "Your subscription will auto-renew on ${PurchaseManager.currentSubscription?.getEndDateInString()} unless you cancel within this time."

                        val scale = act.resources.displayMetrics.density
                        // At a density of 2.75, 16 dp becomes 44 pixels, used as padding on every
                        // side of both text views.
                        val dpAsPixels = (16 * scale).roundToInt()

                        val title = TextView(act)
                        title.text = "You are subscribed!"
                        title.textSize = 20f
                        title.setTypeface(title.typeface,Typeface.BOLD_ITALIC)
                        title.setPadding(dpAsPixels, dpAsPixels, dpAsPixels, dpAsPixels)

                        val message = TextView(act)
                        message.text = pay
                        message.textSize = 16f
                        message.setPadding(dpAsPixels, dpAsPixels, dpAsPixels, dpAsPixels)

                        val ll = LinearLayout(act)
                        ll.orientation = LinearLayout.VERTICAL

                        ll.addView(title)
                        ll.addView(message)

                        AlertDialog.Builder(act).apply {
                            setCancelable(true)
                            setView(ll)
                            // A null listener makes OK simply close the dialog.
                            setPositiveButton("OK", null)
                        }.show()
                    }
                    return
                }
            }
        }
    }

    /**
     * Reads the product from the companion skuDetails rather than from the fragment, and keeps the
     * subscription state from view creation.
     */
    class PurchaseClickListener(private val activity: MainActivity, private val fragment: PurchaseDetail, private val isSubscribed: Boolean): View.OnClickListener {
        override fun onClick(v: View) {
            if (isSubscribed) {
                // If you're already subscribed, opens the store page where the subscription
                // can be changed or cancelled.
                val sku = skuDetails.sku
                val packageName = fragment.requireContext().packageName
                // If no app handles the intent, the exception is only printed and nothing opens.
                try {
                    // Subscriptions
                    fragment.startActivity(
                        Intent(Intent.ACTION_VIEW).apply {
                            data = Uri.parse(
                                "https://play.google.com/store/account/subscriptions" +
                                    "?package=$packageName"
                            )
                        }
                    )
                } catch (activityNotFoundException: ActivityNotFoundException) {
                    activityNotFoundException.printStackTrace()
                }
            } else {
                val manager = PurchaseManager
                // Notify that this purchase originated from the user.
                fragment.pendingPurchase = true

                // Launch a subscription purchase flow, this flow upgrades/replaces the current subscription.
                val oldSubscription = if (PurchaseManager.currentSubscription?.sku == manager.comprehensiveSubscription().sku) {
                    // Nothing is replaced when the current subscription is the comprehensive one;
                    // with no current subscription, the else branch also yields null.
                    null
                } else {
                    PurchaseManager.currentSubscription
                }

                val billingManager = activity.billingManager
                // With a null oldSubscription, only the new sku is set in the request.
                billingManager.launchFlow(PurchaseFlowRequest(billingManager, oldSubscription?.sku, skuDetails.sku, BillingClient.SkuType.SUBS))
            }
        }
    }
}
