/*
 * Decides whether to prompt for a rewarded ad and builds that prompt. Outside Firebase Test Lab, a
 * caller that enables numAdRequestRetries is first answered with false, with no dialog, until the
 * shared remainingRetries counter runs out. After that a custom dialog offers watching the ad,
 * subscribing or going back. Each choice goes to a listener class: ConsentAdLoader loads and shows
 * the ad, DismissAndNotifyListener runs fallbackAction, and BackPressDismissListener may leave the
 * screen.
 */
package app.ads.rewarded

import android.graphics.Typeface
import android.provider.Settings
import android.util.Log
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import app.fragment.FragmentHelper
import app.subscription.SubscriptionFragment
import com.qualelia.footballsession.goalkeeper.R

object RewardedAdDialogs {
    /**
     * Shared across every call; it is decremented when a call skips the dialog and reset to 4 by
     * ConsentAdLoader once a reward is earned.
     */
    var remainingRetries = 4

    /**
     * Run by the subscribe button; it can be replaced, and setting it to null makes that button
     * only close the dialog.
     */
    var fallbackAction: ((FragmentActivity) -> Unit)? = { activity ->
        FragmentHelper.showFragment(activity, SubscriptionFragment())
    }

    /**
     * Shows the rewarded ad dialog, unless running on a Firebase Test Lab device.
     *
     * @param dialogTitleRes the dialog title String resource.
     * @param dialogMessageRes the dialog message String resource.
     * @param onRewardCallback invoked with true once the user earned the reward after watching the ad,
     * or with false in place of the dialog while ad request retries remain.
     */
    fun showRewardedAdDialog(
        activity: AppCompatActivity, adUnitId: String, dialogTitleRes: Int = R.string.rewarded_ad_title,
        dialogMessageRes: Int = R.string.rewarded_ad_message,
        numAdRequestRetries: Boolean = false, endSessionOnNoRewardedAds: Boolean = false,
        onRewardCallback: (Boolean) -> Unit
    ) {

        val debugSetting =
            Settings.System.getString(activity.contentResolver, "firebase.test.lab")
        Log.d("isFirebaseTestDevice", "${"true" == debugSetting}")

        // On a Test Lab device the method returns without invoking onRewardCallback at all.
        if ("true" == debugSetting) {
            Log.d("AdManager", "is Firebase Test Device, no ads will be shown")
        } else {
            // Example with retries enabled and the counter at 4: the first four calls get false
            // and lower it to 0, and the fifth shows the dialog.
            if (numAdRequestRetries && remainingRetries > 0) {
                onRewardCallback.invoke(false)
                --remainingRetries
            } else {
                val dialogTitle = activity.getString(dialogTitleRes)
                val dialogMessage = activity.getString(dialogMessageRes)
                // 16 dp converted to pixels, e.g. 32 px at density 2.0.
                val padding: Int =
                    Math.round(16 * activity.resources.displayMetrics.density)

                val titleView = TextView(activity).apply {
                    text = dialogTitle
                    textSize = 20f
                    setTypeface(typeface, Typeface.BOLD_ITALIC)
                    setPadding(padding, padding, padding, padding)
                }

                val body = TextView(activity).apply {
                    text = dialogMessage
                    textSize = 16f
                    setPadding(padding, padding, padding, padding)
                }

                val layout = LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(titleView)
                    addView(body)
                }

                AlertDialog.Builder(activity).apply {
                    // cancelable, custom view, "OK" button without a listener
                    setCancelable(true)
                    setView(layout)
                    setPositiveButton("OK", null)
                    setNegativeButton(
                        R.string.subscribe,
                        DismissAndNotifyListener(activity)
                    )
                    // This call replaces the earlier "OK" positive button, so the positive button
                    // starts the ad load.
                    setPositiveButton(
                        R.string.rewarded_ad_watch_video,
                        ConsentAdLoader(
                            activity, adUnitId,
                            onRewardCallback, numAdRequestRetries, endSessionOnNoRewardedAds
                        )
                    )
                    // "back" button
                    setNeutralButton(R.string.back, BackPressDismissListener(endSessionOnNoRewardedAds, activity))
                    setCancelable(true)
                }.create().show()
            }
        }

    }
}
