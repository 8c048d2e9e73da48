/*
 * Hides the soft keyboard when scrolling changes which row of a RecyclerView is first visible,
 * remembering that row between scroll events.
 */
package app.form

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class HideKeyboardOnScrollListener(var activity: Activity?): RecyclerView.OnScrollListener() {

    private var lastFirstVisible  = 0

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // Assumes a LinearLayoutManager; any other layout manager makes this cast throw.
        val llm = recyclerView.layoutManager as LinearLayoutManager
        val firstVisible = llm.findFirstVisibleItemPosition()
        // Only a change of first visible row counts, so small scrolls within one row leave the
        // keyboard up: going from row 3 to 4 hides it, but 3 to 3 does not.
        if (lastFirstVisible < firstVisible || lastFirstVisible > firstVisible) {
            val imm =
                activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            if (imm?.isActive == true) {
                val view = activity?.currentFocus ?: View(activity)
                (activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                    .hideSoftInputFromWindow(view.windowToken, 0)
            }
        }
        // Updated on every scroll event, whether or not the keyboard was hidden.
        lastFirstVisible = firstVisible
    }
}
