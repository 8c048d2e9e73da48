/*
 * Dismisses the tapped dialog, then runs RewardedAdDialogs.fallbackAction with the activity;
 * nothing more happens when that action is null.
 */
package app.ads.rewarded

import android.content.DialogInterface
import androidx.appcompat.app.AppCompatActivity

class DismissAndNotifyListener(private val activity: AppCompatActivity) :
    DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
        RewardedAdDialogs.fallbackAction?.invoke(activity)
    }

}
