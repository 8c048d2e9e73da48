/*
 * On each fragment resume, logs the fragment's page name and passes it to trackScreen. It skips
 * Firebase Test Lab devices and fragments whose getPageName is -1, and trackScreen repeats both
 * checks.
 */
package app.fragment

import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

class FragmentTrackingCallback(val activity: AppCompatActivity) : FragmentManager.FragmentLifecycleCallbacks() {
    override fun onFragmentResumed(fm: FragmentManager, fragment: Fragment) {
        if(isFirebaseTestDevice(activity)) return
        if (getPageName(fragment) != -1) {
            Log.d("ANALYTIC-byLifecycle", activity.getString(getPageName(fragment)))
            trackScreen(activity, fragment)
        }
    }
}
