/*
 * Binds detail rows to a RecyclerView. Row 0 is a headerless summary with a right-hand text, and
 * every later row is a section whose header tap opens or closes its content with a 300 ms height
 * animation. Per-position state lives in expandState. The constructor fills it for the initial
 * item count, and both the header tap handler and the height-restore step at the end of binding
 * read and update it. Sections flagged with an image show their diagram through Picasso, and a tap
 * on it opens a full-size PhotoView copy in a dialog.
 */
package app.drill.detail

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.form.NoteAdapter
import app.fragment.ColorUtils
import app.fragment.DismissOnClickListener
import app.fragment.ExpandState
import app.fragment.HeightAnimatorListener
import app.fragment.MeasureHeightListener
import com.github.chrisbanes.photoview.PhotoView
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.model.DetailItem
import com.squareup.picasso.Picasso

/**
 * The constructor fills expandState entries only for the items present at construction, so the
 * list passed in must already hold every row.
 */
class DetailAdapter(context: Context, items: MutableList<DetailItem>) : NoteAdapter<DetailItem>(context, items) {

    val expandState = ExpandState()

    /**
     * Every position starts expanded. A -1 in measuredHeights makes the first header tap measure
     * the content. The -1 in fixedHeights is applied as-is by the restore step, and as a layout
     * height -1 equals ViewGroup.LayoutParams.MATCH_PARENT.
     */
    init {
        val count = items.size
        expandState.count = count
        for (i in 0 until count) {
            expandState.measuredHeights.put(i, -1)
            expandState.fixedHeights.put(i, -1)
            expandState.needsMeasure.put(i, false)
            expandState.expanded.put(i, true)
        }
    }

    /**
     * Holders are reused for other positions, so each branch sets the visibility, listeners and
     * heights it depends on. Holders that are not DetailViewHolder are left unbound.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is DetailViewHolder) {
            val item = items[position]
            // title
            holder.titleText.text = item.title
            // content
            holder.contentLeftText.text = ColorUtils.formatContent(context!!, item.content)
            // only shown for the first item
            holder.contentRightText.text = item.contentRight

            /**
             * if first, then set header invisibility
             */
            if (position == 0) {
                holder.contentRightText.visibility = View.VISIBLE
                holder.headerLayout.visibility = View.GONE
                // A rebound holder drops a section's diagram, its tap and its collapsed height.
                holder.photoView.visibility = View.GONE
                holder.photoView.setOnClickListener(null)
                holder.contentLayout.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            } else {
                holder.contentRightText.visibility = View.GONE
                holder.headerLayout.visibility = View.VISIBLE
                // arrow drop type
                holder.arrowView.background =
                    context.getDrawable(
                        if (expandState.expanded[position]) R.drawable.ic_arrow_drop_up else R.drawable.ic_arrow_drop_down
                    )
                // header clickable event: expands or collapses the content with an animation
                holder.headerLayout.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        val content: View = holder.contentLayout
                        val measuredHeight = expandState.measuredHeights[position]
                        // Measures only while the content has a non-zero on-screen height, and
                        // only when no height is stored yet or a configuration change set
                        // needsMeasure. The value stored is the view's current height, so a
                        // section first tapped while expanded records its full height.
                        if ((measuredHeight == -1 || expandState.needsMeasure[position]) && content.height != 0) {
                            content.measure(0, 0)
                            expandState.measuredHeights.put(position, content.height)
                            expandState.needsMeasure.put(position, false)
                        }
                        // A layout height of 0 means collapsed, so the animator runs from 0 up to
                        // the stored height. Any other value, including the initial -1, runs from
                        // the stored height down to 0. Example: with 480 stored and height 0, the
                        // values go from 0 to 480 over 300 ms.
                        val anim = if (content.layoutParams.height == 0) {
                            ValueAnimator.ofInt(0, expandState.measuredHeights[position])
                        } else {
                            ValueAnimator.ofInt(expandState.measuredHeights[position], 0)
                        }
                        anim.addUpdateListener(HeightAnimatorListener(expandState, content, position))
                        anim.duration = 300L
                        anim.start()
                        // Read after start(): a height of 0 here is recorded as expanded, matching
                        // the opening branch above, and the arrow is then redrawn from that flag.
                        expandState.expanded.put(position, content.layoutParams.height == 0)
                        holder.arrowView.background =
                            context.getDrawable(
                                if (expandState.expanded[position]) R.drawable.ic_arrow_drop_up else R.drawable.ic_arrow_drop_down
                            )
                    }
                })

                /**
                 * image
                 */
                if (item.image) {
                    // The preview loads asynchronously into a 300 dp tall view, showing the
                    // launcher icon until the diagram arrives. Visibility, height and tap are set
                    // on each bind because a reused holder may come from a row without an image.
                    Picasso
                        .get()
                        .load(item.diagramUrl)
                        .placeholder(R.mipmap.ic_launcher)
                        .into(holder.photoView)
                    holder.photoView.visibility = View.VISIBLE
                    holder.photoView.layoutParams.height = ColorUtils.dpToPx(300f)
                    holder.photoView.setOnClickListener( object: View.OnClickListener {
                        override fun onClick(v: View) {
                            // shows the diagram full size in a dialog
                            val diagramUrl = item.diagramUrl
                            // A fresh dialog view is inflated on every tap, so each opening starts
                            // its own Picasso load of the diagram.
                            val dialogView = View.inflate(context, R.layout.d_photo, null)
                            val photoView = dialogView.findViewById<PhotoView>(R.id.pv_photoview)
                            if (diagramUrl != null) {
                                Picasso
                                    .get()
                                    .load(diagramUrl)
                                    .placeholder(R.mipmap.ic_launcher)
                                    .into(photoView)
                            }
                            val dialog = AlertDialog.Builder(context, R.style.style_image_dialog)
                                .setView(dialogView)
                                .create()
                            dialog.setCancelable(true)
                            // ColorDrawable(0) is fully transparent, so the window behind the
                            // photo shows no dialog background.
                            dialog.window?.setBackgroundDrawable(ColorDrawable(0))
                            dialog.show()
                            // Taps on the enlarged photo go to DismissOnClickListener with this
                            // dialog, and setCancelable(true) also lets the back key close it.
                            photoView.setOnClickListener(DismissOnClickListener(dialog))
                        }
                    })
                } else {
                    // Clearing the listener keeps a reused holder from opening another section's
                    // diagram.
                    holder.photoView.visibility = View.GONE
                    holder.photoView.setOnClickListener(null)
                }
                // Scans fixedHeights for an entry keyed by this position and applies its height.
                // When that height is 0 and needsMeasure is set, a MeasureHeightListener is
                // registered for the next global layout. Example: after a configuration change
                // with fixedHeights[3] = 0, binding position 3 keeps it collapsed and registers
                // the listener.
                if (position != 0) {
                    // restores the stored height of the content area
                    val content: View = holder.contentLayout
                    val fixedHeights = expandState.fixedHeights
                    val size = fixedHeights.size()
                    for (index in 0 until size) {
                        val key = fixedHeights.keyAt(index)
                        val height = fixedHeights.valueAt(index)
                        if (position == key) {
                            content.layoutParams.height = height
                            if (expandState.needsMeasure[position] && content.layoutParams.height == 0) {
                                if (content is ImageView) {
                                    content.adjustViewBounds = true
                                }
                                content.viewTreeObserver.addOnGlobalLayoutListener(
                                    MeasureHeightListener(expandState, position, content)
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Every row inflates the same i_drill_detail layout, so the difference between the summary and
     * a section comes only from binding.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.i_drill_detail, parent, false)
        return DetailViewHolder(view)
    }

    /**
     * Declared inner so the click handler can reach the adapter's itemClickListener.
     * adapterPosition can be RecyclerView.NO_POSITION while the adapter is updating.
     */
    inner class DetailViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val headerLayout: LinearLayout = v.findViewById(R.id.rl_header)
        val contentLayout: LinearLayout = v.findViewById(R.id.ll_content)

        val titleText: TextView = v.findViewById(R.id.tv_title)
        val contentLeftText: TextView = v.findViewById(R.id.tv_content_left)
        val contentRightText: TextView = v.findViewById(R.id.tv_content_right)
        val photoView: ImageView = v.findViewById(R.id.iv_photo)
        val arrowView: ImageView = v.findViewById(R.id.iv_arrow)
        init {
            itemView.setOnClickListener { view ->
                itemClickListener?.onItemClick(view, adapterPosition)
            }
        }
    }
}
