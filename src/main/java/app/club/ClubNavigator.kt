/*
 * Callbacks that the club screens send to their host.
 */
package app.club

import androidx.fragment.app.Fragment

interface ClubNavigator {
    fun showFragment(fragment: Fragment)
    fun onColorSelected(position: Int)
}
