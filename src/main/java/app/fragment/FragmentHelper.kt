/*
 * Wraps fragment transactions for the app's screens. Every method returns quietly when the
 * activity is null, and each back-stack entry is named by the fragment's class name, which lets
 * popTo and isOnTop find a screen by class. The replacing methods swap the container's fragment,
 * while addFragment and hideFragment keep the current one underneath so popping returns to it. All
 * transactions use commit, so they run asynchronously and throw if issued after the activity has
 * saved its state.
 */
package app.fragment

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.qualelia.footballsession.goalkeeper.R

/**
 * Fragment transactions in the one container (R.id.fragment_container) of MainActivity and AuthActivity.
 * Back-stack entries are named by the fragment's class name.
 */
object FragmentHelper {
    /** Back-stack names popped to on MainActivity.onResume. */
    val tags: MutableList<String> = mutableListOf()

    /**
     * The order follows setCustomAnimations: enter, exit, popEnter, popExit. Both the enter and
     * popEnter slots slide in from the left.
     */
    val slideAnimations = intArrayOf(android.R.anim.slide_in_left, android.R.anim.slide_out_right,
        android.R.anim.slide_in_left, android.R.anim.slide_out_right)

    fun showFragment(activity: FragmentActivity?, fragment: Fragment, addToBackStack: Boolean = true) {
        val transaction = activity?.supportFragmentManager?.beginTransaction() ?: return
        transaction.replace(R.id.fragment_container, fragment)
        // With addToBackStack false, back will not undo this replace.
        if (addToBackStack) transaction.addToBackStack(fragment.javaClass.name)
        transaction.commit()
    }

    /** Pushes fragment with the given transition and animations; replace = false puts it over the current one. */
    fun showFragment(activity: FragmentActivity?, fragment: Fragment, transition: Int, animations: IntArray, replace: Boolean) {
        val transaction = activity?.supportFragmentManager?.beginTransaction() ?: return
        transaction.setTransition(transition)
        // animations needs at least four entries, or this throws ArrayIndexOutOfBoundsException.
        transaction.setCustomAnimations(animations[0], animations[1], animations[2], animations[3])
        if (replace) transaction.replace(R.id.fragment_container, fragment) else transaction.add(R.id.fragment_container, fragment)
        transaction.addToBackStack(fragment.javaClass.name)
        transaction.commit()
    }

    fun addFragment(activity: FragmentActivity?, fragment: Fragment) {
        val transaction = activity?.supportFragmentManager?.beginTransaction() ?: return
        transaction.add(R.id.fragment_container, fragment)
        transaction.addToBackStack(fragment.javaClass.name)
        transaction.commit()
    }

    /** Adds newFragment over currentFragment, which is hidden (it gets onHiddenChanged) and comes back on pop. */
    fun hideFragment(activity: FragmentActivity?, newFragment: Fragment, currentFragment: Fragment) {
        val transaction = activity?.supportFragmentManager?.beginTransaction() ?: return
        transaction.add(R.id.fragment_container, newFragment)
        transaction.hide(currentFragment)
        transaction.addToBackStack(newFragment.javaClass.name)
        transaction.commit()
    }

    /** Clears the back stack and shows fragment as the root. */
    fun resetBackStackAndShow(activity: FragmentActivity, fragment: Fragment) {
        val fm = activity.supportFragmentManager
        // A null name with INCLUSIVE pops every entry. The replace that follows is not put on the
        // back stack, so the new root can't be popped.
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        fm.beginTransaction().replace(R.id.fragment_container, fragment).commit()
    }

    fun popTop(fm: FragmentManager?) {
        fm?.popBackStack()
    }

    fun popBack(fm: FragmentManager) = popTop(fm)

    /** Pops the entries above the one named tag. */
    fun popTo(fm: FragmentManager, tag: String) {
        // Flag 0 keeps the named entry itself. If several entries share the name, the most recent
        // one is used, and an unknown name pops nothing.
        fm.popBackStack(tag, 0)
    }

    fun isOnTop(activity: FragmentActivity, className: String): Boolean {
        val fm = activity.supportFragmentManager
        val count = fm.backStackEntryCount
        // Only back-stack names are compared, so a root shown by resetBackStackAndShow is never
        // reported as on top.
        return count > 0 && fm.getBackStackEntryAt(count - 1).name == className
    }
}
