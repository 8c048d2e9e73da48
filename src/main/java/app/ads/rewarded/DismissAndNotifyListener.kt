package app.ads.rewarded

import android.content.DialogInterface
import g.b.c.g_2

/**
 * Closes the dialog, then runs RewardedAdDialogs.fallbackAction if one is set. When it is null,
 * the click only closes the dialog.
 */
class DismissAndNotifyListener(private val activity: g_2) :
    DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
        RewardedAdDialogs.fallbackAction?.invoke(activity)
    }

}
