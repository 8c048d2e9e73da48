/*
 * Base fragment for list screens. It inflates a recycler layout, binds header, blank-state,
 * progress and button views in onViewCreated, and attaches an adapter through setupRecycler.
 * setupRecycler can add dividers and swipe-to-delete, whose dialog answers reach this fragment's
 * adapter and updateBlankState through AdapterDialogListener. The soft keyboard is hidden on
 * scroll, on pause and on configuration changes. Work queued through runOrDefer is held in
 * pendingActions and run once on the next onResume.
 */
package app.form

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.view.custom_view.WaveLoadingView
import android.os.Bundle

open class BaseListFragment<T> : Fragment() {

    /**
     * Null until setupRecycler assigns it; while it is null, updateBlankState does nothing.
     */
    open var adapter: ItemAdapter<T>? = null
    lateinit var lHeader: ConstraintLayout
    lateinit var headerTitle: TextView
    lateinit var headerDetail1: TextView
    lateinit var headerDetail2: TextView
    lateinit var headerDetail3: TextView
    lateinit var scoreBox: TextView
    lateinit var btnNote: TextView
    lateinit var tvHanging: TextView
    lateinit var blankHeader: TextView
    lateinit var blankDescription: TextView
    /**
     * Like the other lateinit views, this is bound in onViewCreated, and touching it before then
     * throws.
     */
    lateinit var recycler: RecyclerView
    lateinit var fab: FloatingActionButton
    lateinit var refreshLayout: SwipeRefreshLayout
    lateinit var waveLoadingView: WaveLoadingView
    lateinit var pb: ProgressBar
    lateinit var ll: LinearLayout
    lateinit var ll_pb2: ProgressBar
    lateinit var ll_tvProgress: TextView
    lateinit var ll_iv_done: ImageView

    /**
     * Call only after onViewCreated, because recycler must already be bound.
     */
    open fun setupRecycler(
        activity: FragmentActivity?,
        itemAdapter: ItemAdapter<T>,
        withSwipe: Boolean = false,
        withDivider: Boolean = true,
        title: String = "",
        message: String = ""
    ) {
        // Storing the adapter here as well as on the recycler lets updateBlankState read the same
        // item list the screen shows.
        adapter = itemAdapter
        // LinearLayoutManager defaults to vertical, so the divider below, built from
        // manager.orientation, separates rows.
        val manager = LinearLayoutManager(activity)
        recycler.adapter = itemAdapter
        recycler.layoutManager = manager
        if (withDivider) {
            recycler.addItemDecoration(DividerItemDecoration(recycler.context, manager.orientation))
        }
        if (withSwipe) {
            // context!! throws if the fragment is detached; title and message go to
            // SwipeToDeleteCallback, and AdapterDialogListener routes its answers back to this
            // fragment.
            val itemTouchHelper = ItemTouchHelper(
                SwipeToDeleteCallback(
                    context!!, title, message, AdapterDialogListener(this)
                )
            )
            itemTouchHelper.attachToRecyclerView(recycler)
        }
    }

    open fun updateBlankState() {
        adapter?.apply {
            // Example: an empty items list makes both blank texts VISIBLE; a list with one item
            // hides them with GONE.
            blankHeader.visibility = if (items.isNotEmpty()) View.GONE else View.VISIBLE
            blankDescription.visibility = if (items.isNotEmpty()) View.GONE else View.VISIBLE
        }
    }

    /**
     * Tint and enabled state change together, so a grey button never reacts to taps and an
     * accent-coloured one always does.
     */
    open fun updateFabState(activate: Boolean) {
        if (activate) {
            fab.backgroundTintList =
                ColorStateList.valueOf(resources.getColor(R.color.colorAccent, null))
            fab.isEnabled = true
        } else {
            fab.backgroundTintList =
                ColorStateList.valueOf(resources.getColor(R.color.light_grey, null))
            fab.isEnabled = false
        }
    }

    /**
     * Called with no arguments, it clears both blank texts.
     */
    open fun setBlankText(header: String = "", detail: String = "") {
        blankHeader.text = header
        blankDescription.text = detail
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.t_recycler_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Log.d("BaseListFragment", "onViewCreated:")
        lHeader = view.findViewById(R.id.l_header)
        pb = view.findViewById(R.id.pb)
        headerTitle = lHeader.findViewById(R.id.tv_header)
        headerDetail1 = lHeader.findViewById(R.id.tv_detail_1)
        headerDetail2 = lHeader.findViewById(R.id.tv_detail_2)
        headerDetail3 = lHeader.findViewById(R.id.tv_detail_3)
        scoreBox = lHeader.findViewById(R.id.tv_score_box)
        btnNote = lHeader.findViewById(R.id.btn_note)
        tvHanging = view.findViewById(R.id.tv_hanging)
        blankHeader = view.findViewById(R.id.tv_blank_header)
        blankDescription = view.findViewById(R.id.tv_blank_description)
        recycler = view.findViewById(R.id.list)
        fab = view.findViewById(R.id.fab)
        waveLoadingView = view.findViewById(R.id.wlv)
        refreshLayout = view.findViewById(R.id.l_refresh)
        // Pull-to-refresh starts disabled; a subclass has to turn it back on to use it.
        refreshLayout.isEnabled = false
        ll = lHeader.findViewById(R.id.ll)
        ll_pb2 = ll.findViewById(R.id.pb2)
        ll_tvProgress = ll.findViewById(R.id.tv_progress)
        ll_iv_done = ll.findViewById(R.id.iv_done)
        // The scroll listener is added only while an activity is attached; inside apply, this is
        // that activity.
        activity?.apply { recycler.addOnScrollListener(HideKeyboardOnScrollListener(this)) }
        // With no item animator, rows are updated without change or move animations.
        recycler.itemAnimator = null
    }

    override fun onStart() {
        super.onStart()
        onStartHook()
    }

    open fun onStartHook() {

    }

    /**
     * Filled by runOrDefer and emptied by onResume; an action queued while the fragment is resumed
     * waits for the next resume.
     */
    val pendingActions: MutableList<() -> Unit> = mutableListOf()

    override fun onPause() {
        super.onPause()
        hideKeyboardIfActive()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        hideKeyboardIfActive()
    }

    // Hides the soft keyboard from the focused view, or a fresh view when nothing has focus
    private fun hideKeyboardIfActive() {
        // activity!! throws if the fragment is detached.
        val manager = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        if (manager?.isActive == true) {
            val host = context as Activity
            val hostManager = host.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            if (hostManager?.isActive == true) {
                // If no view has focus, a new View supplies the window token handed to
                // hideSoftInputFromWindow.
                val focus = host.currentFocus ?: View(host)
                (host.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                    .hideSoftInputFromWindow(focus.windowToken, 0)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Actions run in the order they were queued, and clearing afterwards makes each one run
        // once. An action must not call runOrDefer(true) while this loop runs, because adding to
        // the list during forEach throws ConcurrentModificationException.
        pendingActions.forEach { it.invoke() }
        pendingActions.clear()
    }

    /**
     * Example: runOrDefer(false, f) calls f right away; runOrDefer(true, f) queues f until the
     * next onResume.
     */
    fun runOrDefer(invokeInResume: Boolean, func: () -> Unit) {
        if (invokeInResume) pendingActions += ActionWrapper(func) else func()
    }

    /**
     * Wraps a lambda as a function object whose invoke forwards to the action.
     */
    internal class ActionWrapper(val action: () -> Unit) : () -> Unit {
        override fun invoke() = action()
    }

}
