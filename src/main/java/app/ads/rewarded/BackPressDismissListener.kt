/*
 * Dismisses the tapped dialog and, only when the flag given at construction is set, also triggers
 * the activity's back press.
 */
package app.ads.rewarded

import android.content.DialogInterface
import androidx.appcompat.app.AppCompatActivity

class BackPressDismissListener(private val endSessionOnNoRewardedAds: Boolean, private val activity: AppCompatActivity) :
    DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
        if (endSessionOnNoRewardedAds) activity.onBackPressed()
    }

}
