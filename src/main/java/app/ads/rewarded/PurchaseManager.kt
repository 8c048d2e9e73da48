/*
 * Tracks the user's subscription in a process-wide singleton and decides from it which drills,
 * reports and resources are unlocked. Billing results arrive through purchaseListener. It picks a
 * subscription from the purchases, syncs or deletes it on the server, unlocks matching drills in
 * the data store, then notifies registered PurchaseListeners. A free-user package from the profile
 * can override the subscription through ensureFreeUserSubscription. A subscribe button either
 * queries products on the MainActivity's billing manager, whose ProductQueryListener stores the
 * matching SkuDetails and opens the purchase detail fragment, or repeats the adapter's item click
 * as a retry.
 */
package app.ads.rewarded

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import app.ads.BillingManager
import app.form.NoteAdapter
import app.fragment.FragmentHelper
import app.loader.FootballApi
import app.loader.FootballDataStore
import app.loader.ResourceManager
import app.loader.UserManager
import app.subscription.PurchaseDetail
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsResponseListener
import com.qualelia.footballsession.model.Drill
import com.qualelia.footballsession.model.ReportType
import com.qualelia.footballsession.model.Resource
import com.qualelia.footballsession.model.Subscription
import com.qualelia.footballsession.model.SubscriptionText
import com.qualelia.footballsession.view.MainActivity
import java.util.Calendar

object PurchaseManager {
    /**
     * Both product IDs are queried together in getBillingClient; the comprehensive one also serves
     * as the fallback tier elsewhere.
     */
    val skus = arrayOf("subs_optimum_yearly", "subs_comprehensive_yearly")

    /**
     * Null until a purchase update or the free-user check sets it; the unlock checks compare its
     * sku against the two literal product IDs, so any other sku unlocks no tier content.
     */
    var currentSubscription: Subscription? = null

    /**
     * Answers false at once when another subscription holds; otherwise the outcome comes only from
     * the rewarded-ad dialog's callback.
     */
    fun purchase(
        billingClient: AppCompatActivity,
        sku: String,
        show_free_offer: Boolean = false,
        show_question_alert: Boolean = false,
        is_bat_action: Boolean = false,
        callback: (isPurchased: Boolean) -> Unit
    ) {
        // Any subscription other than the comprehensive one blocks the purchase flow
        if (currentSubscription != null && currentSubscription?.sku != comprehensiveSubscription().sku) {
            callback(false)
        } else {
            // With is_bat_action the dialog is posted to the main looper and shows after the
            // current message; otherwise it is shown right away on the caller's thread.
            if (is_bat_action) {
                Handler(Looper.getMainLooper()).post {
                    RewardedAdDialogs.showRewardedAdDialog(
                        billingClient,
                        sku,
                        onRewardCallback = callback
                    )
                }
            } else {
                RewardedAdDialogs.showRewardedAdDialog(
                    billingClient,
                    sku,
                    onRewardCallback = callback
                )
            }
        }
    }

    /**
     * Each field holds a resource ID, with -1 meaning not set.
     */
    data class SkuRes(
        var drawable: Int = -1,
        var content: Int = -1,
        var packageInfo: Int = -1,
    )

    /**
     * With no current sku, either known free package becomes the subscription; a current
     * comprehensive one is replaced only by an optimum free package, and an optimum one is never
     * replaced. Example: current comprehensive, package "subs_optimum_yearly", result optimum.
     * Unknown package strings change nothing.
     */
    fun ensureFreeUserSubscription() {
        if (hasFreeUserPackage()) {
            Log.d("PurchaseManager", "is free user?" + currentSubscription?.sku)
            val freeUserPackage = UserManager.profile.free_user_package
            if (currentSubscription?.sku == null) {
                if (freeUserPackage == "subs_optimum_yearly") {
                    currentSubscription = Subscription().apply {
                        sku = "subs_optimum_yearly"
                    }
                } else if (freeUserPackage == "subs_comprehensive_yearly") {
                    currentSubscription = Subscription().apply {
                        sku = "subs_comprehensive_yearly"
                    }
                }
            } else {
                when (currentSubscription?.sku) {
                    "subs_comprehensive_yearly" -> {
                        if (freeUserPackage == "subs_optimum_yearly") {
                            currentSubscription = Subscription().apply {
                                sku = "subs_optimum_yearly"
                            }
                        }
                    }
                }
            }
        }
    }

    fun hasFreeUserPackage(): Boolean {
        return UserManager.profile.free_user_package.isNotBlank()
    }

    /**
     * Called in insertion order at the end of every purchase update.
     */
    val listeners = mutableListOf<PurchaseListener>()

    fun addPurchaseListener(listener: PurchaseListener) = listeners.add(listener)

    fun removePurchaseListener(listener: PurchaseListener) = listeners.remove(listener)

    // Picks the active subscription from the reported purchases and unlocks drills for it
    val purchaseListener = BillingManager.PurchasesListener { purchases ->
        Log.d("PurchaseManager", "purchases size: ${purchases.size}")
        // An empty list skips the loop and drill unlocking and falls back to the comprehensive
        // tier below.
        if (purchases.isNotEmpty()) {
            var subs = Subscription()

            // Optimum wins: it breaks the loop, while a comprehensive match keeps scanning.
            // Example: [comprehensive, optimum] and [optimum, comprehensive] both give optimum.
            // With neither SKU present, subs stays a blank Subscription().
            for (purchase in purchases) {
                Log.d("PurchaseManager", "purchases json: ${purchase.originalJson}")
                if (purchase.sku == "subs_comprehensive_yearly") {
                    subs = Subscription(purchase)
                } else if (purchase.sku == "subs_optimum_yearly") {
                    subs = Subscription(purchase)
                    break
                }
            }

            // A subscription that has not ended, or that auto-renews, is kept and, when it has an
            // sku, sent to the server; anything else falls back to the comprehensive tier and
            // removes the server's subscription.
            if (subs.getEndDate() >= Calendar.getInstance().time) {
                currentSubscription = subs
                if (subs.sku != null) {
                    FootballApi.syncApi.updateSubscription(subs)
                }
            } else if (subs.autoRenew == true) {
                currentSubscription = subs
                if (subs.sku != null) {
                    FootballApi.syncApi.updateSubscription(subs)
                }
            } else {
                currentSubscription = comprehensiveSubscription()
                FootballApi.syncApi.deleteSubscription()
            }
            Log.d("PurchaseManager", "${currentSubscription?.sku}")
            // Only ever sets unlocked_ to true, so a drill unlocked by one update stays unlocked
            // in the store after a later update. Optimum unlocks every drill; comprehensive only
            // drills in a GOALKEEPING_COMMUNITY_LEVEL programme.
            for (drill in FootballDataStore.drills.values) {
                val programmes = drill.programmes_.filter { it.code == "GOALKEEPING_COMMUNITY_LEVEL" }
                val isComprehensiveOnly = programmes.isNotEmpty()
                if (isComprehensiveOnly && currentSubscription?.sku == "subs_comprehensive_yearly") {
                    drill.unlocked_ = true
                } else if (currentSubscription?.sku == "subs_optimum_yearly") {
                    drill.unlocked_ = true
                }
            }
        } else {
            currentSubscription = comprehensiveSubscription()
            FootballApi.syncApi.deleteSubscription()
        }
        Log.d("PurchaseManager", "current subscription" + currentSubscription?.sku)
        // Runs after currentSubscription is updated, so listeners see the new tier.
        for (listener in listeners) {
            listener.onPurchasesUpdated(purchases)
        }
    }

    /**
     * Builds a new instance on each call with only sku set.
     */
    fun comprehensiveSubscription(): Subscription {
        val sub = Subscription().apply {
            sku = "subs_comprehensive_yearly"
        }
        return sub
    }

    /**
     * Packages are found by title, "Comprehensive" or "Optimum". singleOrNull gives null when no
     * entry or several entries match, and in that case, or for any other sku, an empty
     * SubscriptionText comes back.
     */
    fun getSubscriptionText(sku: String): SubscriptionText {
        val rescueKeepersPackageId = FootballDataStore.packages.values.singleOrNull { it.title == "Comprehensive" }?.pk
        val keepThemInGamePackageId = FootballDataStore.packages.values.singleOrNull { it.title == "Optimum" }?.pk

        if (rescueKeepersPackageId == null || keepThemInGamePackageId == null) {
            return SubscriptionText()
        }

        val subTexts = FootballDataStore.subscriptionTexts.values
        return when (sku) {
            "subs_comprehensive_yearly" -> {
                subTexts.singleOrNull { it.packageId == rescueKeepersPackageId } ?: SubscriptionText()
            }
            "subs_optimum_yearly" -> {
                subTexts.singleOrNull { it.packageId == keepThemInGamePackageId } ?: SubscriptionText()
            }
            else -> {
                SubscriptionText()
            }
        }
    }

    interface PurchaseListener {
        fun onPurchasesUpdated(purchases: List<Purchase>)
    }

    /**
     * The context must be a MainActivity, or the cast throws. Both SKUs are queried as "subs"; the
     * result arrives later in ProductQueryListener.
     */
    fun getBillingClient(context: Context, sku: String) {

        (context as MainActivity).apply {
            billingManager.apply {
                queryProducts(
                    BillingManager.ProductQuery(
                        this,
                        skus.toList(),
                        "subs",
                        ProductQueryListener(sku = sku, context = context)
                    )
                )
            }
        }
    }

    /**
     * && binds tighter than ||. Example: comprehensive tier, drill.unlocked false, no goalkeeping
     * programme, result false; with an optimum sku every drill is open.
     */
    fun isDrillUnlocked(drill: Drill): Boolean {

        val isComprehensiveSubsription =
            currentSubscription?.sku == "subs_comprehensive_yearly"
        val isOtimum =
            currentSubscription?.sku == "subs_optimum_yearly"
        val isGoalkeepingRelated = drill.programmes_.any {
            it.code == "GOALKEEPING_COMMUNITY_LEVEL"
        }
        return drill.unlocked || isOtimum || isComprehensiveSubsription && isGoalkeepingRelated
    }

    /**
     * False when there is no subscription.
     */
    fun isSubscribedTo(product: SkuDetails): Boolean {
        return currentSubscription != null && currentSubscription?.sku == product.sku
    }

    /**
     * Initial and comprehensive report codes are open whatever the subscription; every other code
     * needs the optimum tier.
     */
    fun isReportUnlocked(reportType: ReportType): Boolean {
        val isInitial = reportType.code == ReportType.CODE_INITIAL
        val isOptimum = currentSubscription?.sku == "subs_optimum_yearly"
        val isComprehensive = reportType.code == ReportType.CODE_COMPREHENSIVE

        return isInitial || isOptimum || isComprehensive
    }

    /**
     * Each flag keeps the result for the last package with that title in iteration order. Free
     * content is always open; otherwise optimum opens everything and comprehensive only resources
     * in the "Comprehensive" package. Example: comprehensive tier, resource only in "Optimum",
     * result false.
     */
    fun isResourceUnlocked(resource: Resource): Boolean {

        var hasFreeContent = false
        var hasComprehensiveContent = false
        for (p in ResourceManager.packages.values) {
            if (p.title == "Free") {
                hasFreeContent = resource.packages_.contains(p)
            }
            if (p.title == "Comprehensive") {
                hasComprehensiveContent = resource.packages_.contains(p)
            }
        }

        val hasSubscription: Boolean = currentSubscription != null;
        val isComprehensiveSubscription =
            currentSubscription?.sku == "subs_comprehensive_yearly"
        val isOptimum =
            currentSubscription?.sku == "subs_optimum_yearly"

        return hasFreeContent || (hasSubscription && (isOptimum || isComprehensiveSubscription && hasComprehensiveContent))
    }

    /**
     * The result code is not read and null products do nothing. The matching SkuDetails goes into
     * the shared productDetails before PurchaseDetail is shown; the context must be a
     * FragmentActivity.
     */
    class ProductQueryListener(private val sku: String, private val context: Context) :
        SkuDetailsResponseListener {
        override fun onSkuDetailsResponse(result: Int, products: List<SkuDetails>?) {
            products?.let { products ->
                products.forEach {
                    if (it.sku == sku) {
                        productDetails = it
                        FragmentHelper.showFragment(
                            context as FragmentActivity,
                            PurchaseDetail(),
                            addToBackStack = true
                        )
                    }
                }
            }
        }
    }

    /**
     * Exposed to Java as a static field without accessors. It starts from an empty JSON object
     * until a product query replaces it.
     */
    @JvmField
    var productDetails = SkuDetails("{}")

    /**
     * availableToLoad picks both the progress visibility and the click handler; free selects the
     * optimum SKU, otherwise comprehensive. Example: free true and availableToLoad true, so a
     * click queries products and opens the optimum detail.
     */
    fun bindSubscribeButton(
        context: Context,
        btnPurchase: View,
        vProgress: View,
        availableToLoad: Boolean,
        free: Boolean,
        position: Int,
        listener: NoteAdapter.ItemClickListener,
    ) {
        vProgress.visibility = if (availableToLoad) {
            View.VISIBLE
        } else {
            View.GONE
        }

        var sku = "subs_comprehensive_yearly"
        if (free) {
            sku = "subs_optimum_yearly"
        }
        if (availableToLoad) {
            btnPurchase.setOnClickListener(
                SubscribeClickListener(
                    context,
                    sku
                )
            )
        } else {
            btnPurchase.setOnClickListener(RetryClickListener(listener, btnPurchase, position))
        }
    }

    /**
     * Passes the bound button and adapter position rather than the clicked view.
     */
    class RetryClickListener(
        private val listener: NoteAdapter.ItemClickListener,
        private val btnPurchase: View,
        private val position: Int
    ) : View.OnClickListener {
        override fun onClick(view: View?) {
            listener.onItemClick(btnPurchase, position)
        }
    }

    /**
     * Each click starts a new product query for the stored SKU.
     */
    class SubscribeClickListener(private val context: Context, private val sku: String) :
        View.OnClickListener {
        override fun onClick(view: View?) {
            getBillingClient(context, sku)
        }
    }

}
