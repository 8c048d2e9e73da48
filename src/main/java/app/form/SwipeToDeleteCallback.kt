/*
 * Adds swipe-to-delete to a RecyclerView. While a row is swiped, a red strip with a delete icon is
 * painted behind it. When the swipe completes, a confirmation dialog opens, and its buttons report
 * the row's adapter position to an ActionListener. Dragging is disabled because onMove returns
 * false. The title and message fields supply the dialog text, and one Paint is reused across draw
 * calls.
 */
package app.form

import android.content.Context
import android.content.DialogInterface
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.qualelia.footballsession.goalkeeper.R
import kotlin.math.roundToInt

class SwipeToDeleteCallback: ItemTouchHelper.SimpleCallback {

    private val paint: Paint = Paint()
    var context:Context
    var title: String = ""
    var message: String = ""
    val listener: ActionListener

    /**
     * Because getMovementFlags is overridden with a fixed value, the dragDirs and swipeDirs passed
     * here do not decide which gestures are allowed.
     */
    constructor(context: Context, title: String = "", message: String = "", listener: ActionListener
    , dragDirs: Int = 0, swipeDirs: Int = 0) : super(dragDirs, swipeDirs) {
        this.title = title
        this.message = message
        this.context = context
        this.listener = listener
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder):Boolean {
        return false
    }

    override fun onChildDraw(canvas: Canvas, recyclerView: RecyclerView,
                             viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float,
                             actionState: Int, isCurrentlyActive: Boolean) {

        // Other states skip the custom painting and go straight to the default drawing in super.
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            val itemView = viewHolder.itemView
            val drawable = context.resources.getDrawable(R.drawable.ic_delete ,null)
            val intrinsicWidth = drawable.intrinsicWidth
            val intrinsicHeight = drawable.intrinsicHeight

            // A BitmapDrawable's own bitmap is used directly; any other drawable is rasterised
            // into a new ARGB_8888 bitmap at its intrinsic size.
            val bitmap: Bitmap
            if (drawable is BitmapDrawable) {
                if (intrinsicWidth != drawable.intrinsicWidth || intrinsicHeight != drawable.intrinsicHeight) {
                    bitmap = Bitmap.createScaledBitmap(drawable.bitmap, intrinsicWidth, intrinsicHeight, true)
                } else {
                    bitmap = drawable.bitmap
                }
            } else {
                val bounds = drawable.bounds
                val left = bounds.left
                val top = bounds.top
                val right = bounds.right
                val bottom = bounds.bottom
                bitmap = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, Bitmap.Config.ARGB_8888)
                // The drawable is drawn at the origin into the bitmap, then its original bounds
                // are restored so other users of the same drawable keep their layout.
                drawable.setBounds(0, 0, intrinsicWidth, intrinsicHeight)
                drawable.draw(Canvas(bitmap))
                drawable.setBounds(left, top, right, bottom)
            }


            paint.color = context.getColor(R.color.red)
            // dX is negative when swiping toward the start, so right + dX to right covers only the
            // revealed area; with right 1080 and dX -300, the strip spans 780 to 1080.
            canvas.drawRect((itemView.right + dX), itemView.top.toFloat(),
                itemView.right.toFloat(), itemView.bottom.toFloat(), paint)
            // The icon anchor sits 32dp in from the right edge; at density 2.0 that is 64px.
            val left = itemView.right.toFloat() - (Resources.getSystem().displayMetrics.density * 32f).roundToInt()
            val top = itemView.top.toFloat() + (itemView.bottom - itemView.top).toFloat() / 2
            // The destination extends one bitmap size in each direction from the anchor. A 24px
            // bitmap is therefore drawn as a 48px square centred on it.
            val dest = RectF(left - bitmap.width, top - bitmap.height,
                left + bitmap.width, top + bitmap.height)
            canvas.drawBitmap(bitmap, null, dest, paint)
        }
        // Called after the background is painted, so the translated row is drawn over the strip.
        super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
    }

    override fun getMovementFlags(recyclerView: RecyclerView,
                                  viewHolder: RecyclerView.ViewHolder): Int {
        // swipe toward START only, no drag
        return 4112
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        // Captured now so both button callbacks report the position the swipe ended on.
        val position = viewHolder.adapterPosition
        val scale = context.resources.displayMetrics.density
        // 16dp converted to pixels; at density 3.0 this gives 48px.
        val paddingPx = Math.round(16 * scale)
        val titleTV = TextView(context)
        titleTV.text = title
        titleTV.textSize = 20f

        titleTV.setTypeface(titleTV.typeface, Typeface.BOLD_ITALIC)
        titleTV.setPadding(paddingPx, paddingPx, paddingPx, paddingPx)

        val messageTV = TextView(context)
        messageTV.text = message
        messageTV.textSize = 16f
        messageTV.setPadding(paddingPx, paddingPx, paddingPx, paddingPx)

        // Title and message are stacked in one vertical layout and used as the custom title, so no
        // separate dialog message is set.
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        layout.addView(titleTV)
        layout.addView(messageTV)
        val builder= AlertDialog.Builder(context)
        builder.setCancelable(true)
        builder.setCustomTitle(layout)
        builder.setPositiveButton("OK", null)
        // The later false setting takes effect, so back presses and outside touches do not close
        // the dialog and a button must be chosen.
        builder.setCancelable(false)
        // Replaces the OK button set just above as the single positive button.
        builder.setPositiveButton(R.string.delete) { dialog, _ ->
            this.listener.onPositiveClick(dialog, position)
            dialog.dismiss()
        }
        builder.setNegativeButton(R.string.cancel) { dialog, _ ->
            this.listener.onNegativeClick(dialog, position)
            dialog.cancel()
        }
        builder.show()

    }

    /**
     * ItemTouchHelper leaves a swiped row out of view until the adapter is notified of that
     * position, so these callbacks are where the list must be updated.
     */
    interface ActionListener {
        fun onPositiveClick(dialog:DialogInterface, position: Int)
        fun onNegativeClick(dialog:DialogInterface, position: Int)
    }
}
