/*
 * Lists devices in a pull-to-refresh list and lets the user log one out. The list is fetched from
 * loginApi.getDevices when the activity is created and again on each refresh. When the result is
 * successful and non-null, it is sorted and handed to the adapter, and then the blank state and
 * refresh spinner are reset. Each row shows the device title, its last update time and a marker
 * for the device matching UserManager.appId. Tapping a row goes to LogoutClickListener, which
 * calls loadDevices again after a logout.
 */
package app.profile.form

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.form.NoteAdapter
import app.form.SwipeRefreshFragment
import app.loader.FootballApi
import app.loader.UserManager
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.model.Device
import com.qualelia.footballsession.view.MainActivity
import java.text.SimpleDateFormat
import java.util.Locale

class DeviceListFragment : SwipeRefreshFragment<Device>() {

    fun loadDevices() {
        FootballApi.loginApi.getDevices(object : FootballApi.ResultCallback<Array<Device>>() {
            override fun onSuccess(success: Boolean, message: String, response: Array<Device>?) {
                if (success && response != null) {
                    // sort() uses Device's natural ordering, so Device must be Comparable; a
                    // failed or null response leaves the previous items in place.
                    val items = response.toMutableList().apply { sort() }
                    adapter?.updateItems(items)
                }
                // Runs whether or not success is true, so the empty message and the spinner are
                // updated on every response.
                updateBlankState()
                refreshLayout.isRefreshing = false
            }
        })
    }

    override fun onRefresh() {
        loadDevices()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tvHanging.visibility = View.VISIBLE
        tvHanging.text = getString(R.string.drawer_device_help_text)
        blankHeader.text = getString(R.string.no_devices)
        blankDescription.text = getString(R.string.no_devices_found)
        // Returns here when the fragment is detached, which skips the title, adapter and recycler
        // setup.
        val activity = activity ?: return
        (activity as MainActivity).setTitle(R.string.devices)
        val adapter = DeviceAdapter(activity)
        // The listener keeps this fragment so that a completed logout can call loadDevices.
        adapter.itemClickListener = LogoutClickListener(adapter, activity, this)
        fab.visibility = View.GONE
        setupRecycler(activity, adapter, false, true)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // This is the initial load; onRefresh repeats it for pull-to-refresh.
        loadDevices()
        updateBlankState()
    }

    class DeviceAdapter(context: Context) : NoteAdapter<Device>(context) {

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]

            when (holder) {
                is DeviceViewHolder -> {
                    holder.titleView.text = item.title
                    // Formats updated_at as a long date with a short time; Locale.UK is fixed, so
                    // the device's locale does not change the output.
                    holder.lastUpdateView.text = SimpleDateFormat.getDateTimeInstance(java.text.DateFormat.LONG,
                            java.text.DateFormat.SHORT, Locale.UK).format(item.updated_at)
                    // Only the row whose app_id equals UserManager.appId shows the marker;
                    // INVISIBLE keeps the view's space, so every row keeps the same layout.
                    holder.currentView.visibility = if (UserManager.appId == item.app_id) View.VISIBLE else View.INVISIBLE
                }
            }


        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // Inflating with a null parent drops the layout root's own layout params.
            val view = View.inflate(context, R.layout.i_device, null)
            return DeviceViewHolder(view)
        }

        inner class DeviceViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            internal var titleView: TextView = view.findViewById(R.id.tv_title)
            internal var lastUpdateView: TextView = view.findViewById(R.id.tv_last_update)
            internal var currentView: TextView = view.findViewById(R.id.tv_current)

            init {
                // itemClickListener must be set before any row is tapped, or the !! throws.
                itemView.setOnClickListener { itemClickListener!!.onItemClick(it, this.adapterPosition) }
            }
        }

    }
}
