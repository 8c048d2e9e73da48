/*
 * Lists downloadable resources and opens a chosen one as a PDF once the purchase check allows it.
 * ResourceManager fills the list through the ResourceListener callback. The fragment registers for
 * that callback in onViewCreated and removes itself in onDestroyView. Each download request, at
 * start or on swipe refresh, reaches the adapter only through that callback. A tap on a row passes
 * from the view holder's click listener to the item listener and then to PurchaseManager, and only
 * after that is a PdfFragment added for the row's item.
 */
package app.profile.form

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ads.rewarded.PurchaseManager
import app.fragment.FragmentHelper
import app.form.NoteAdapter
import app.form.SwipeRefreshFragment
import app.loader.ArchiveDownloader
import app.loader.ResourceListener
import app.loader.ResourceManager
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.model.Resource
import com.qualelia.footballsession.view.MainActivity

class ResourcesFragment : SwipeRefreshFragment<Resource>(), ResourceListener {

    /**
     * Replaces the whole item list and redraws every row before the blank state is updated.
     */
    override fun onResourcesLoaded(resources: MutableList<Resource>) {
        adapter?.items = resources
        adapter?.notifyDataSetChanged()
        updateBlankState()
    }

    override fun onRefresh() {
        ArchiveDownloader.download("res_gk_en_v001.json", ResourceManager, true)
        // The spinner is stopped at once instead of when data arrives; new items appear later
        // through onResourcesLoaded.
        refreshLayout.isRefreshing = false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        blankHeader.text = getString(R.string.no_resources)
        blankDescription.text = getString(R.string.no_resources_found)

        activity?.let {
            (it as MainActivity).setTitle(R.string.resources)

            val adapter = ResourceAdapter(it)

            adapter.itemClickListener = object : NoteAdapter.ItemClickListener {
                override fun onItemClick(view: View, position: Int) {
                    // The purchase call needs a MainActivity, so a tap does nothing once the
                    // fragment has lost its host.
                    if ((activity as MainActivity?) != null) {
                        // The block that opens the PDF runs through runOrDefer with the unlocked
                        // result from the purchase flow.
                        PurchaseManager.purchase(requireActivity() as MainActivity, "ca-app-pub-0000000000000000/0000000000") { unlocked -> runOrDefer(unlocked) {
                                val fragment = PdfFragment()
                                // position is the value captured at click time, and the item is
                                // read from the adapter as it stands when the block runs.
                                fragment.resource = adapter.getItem(position)
                                FragmentHelper.addFragment(requireActivity(), fragment)
                        } }
                    }
                }
            }

            fab.visibility = View.GONE
            setupRecycler(it, adapter, withDivider = true)
        }

        ResourceManager.addResourceListener(this)
        // Registering before the download means this listener receives the result of this request.
        ArchiveDownloader.download("res_gk_en_v001.json", ResourceManager, true)
    }

    override fun onDestroyView() {
        // A view created again registers again in onViewCreated.
        ResourceManager.listeners.remove(this)
        super.onDestroyView()
    }

    class ResourceAdapter(context: Context):NoteAdapter<Resource>(context) {

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val resource = items[position]
            if (holder !is ResourceViewHolder) return

            holder.titleView.text = resource.title
            holder.descriptionView.text = resource.description

            // True when any package of the resource has the title Comprehensive; its negation is
            // passed to bindSubscribeButton.
            val comprehensive = resource.packages_.firstOrNull { it.title == "Comprehensive" } != null

            // The first flag is the inverse of isResourceUnlocked. itemClickListener must be set
            // before rows are bound, or the !! throws.
            PurchaseManager.bindSubscribeButton(context, holder.itemView, holder.lockView,
                !PurchaseManager.isResourceUnlocked(resource), !comprehensive, position, itemClickListener!!)

            val packages = StringBuilder()
            val packageIds = resource.packages
            if (packageIds != null)
                for (i in packageIds.indices)
                {
                    ResourceManager.packages[packageIds[i]]?.let {
                        packages.append(it.title)
                    }

                    if (i != packageIds.size -1)
                        packages.append(',')
                }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val itemView = View.inflate(context, R.layout.i_res, null)
            return ResourceViewHolder(itemView)
        }

        inner class ResourceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val titleView: TextView = itemView.findViewById(R.id.tv_title)
            val descriptionView: TextView = itemView.findViewById(R.id.tv_description)
            val lockView: ImageView = itemView.findViewById(R.id.iv_lock)

            init {
                // adapterPosition is read at click time, so a row that has moved since it was
                // bound reports its current position.
                itemView.setOnClickListener { view -> itemClickListener!!.onItemClick(view, adapterPosition) }
            }
        }

    }

}
