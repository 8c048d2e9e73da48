/*
 * Shows a list of clubs as coloured RecyclerView rows and deletes clubs through the server while a
 * spinner dialog blocks the screen. Rows use the context, items and itemClickListener inherited
 * from NoteAdapter. Each row's background comes from the club's colour string, and ColorUtils
 * picks a title colour and placeholder tint that contrast with it. After each delete attempt,
 * limitListener is told whether fewer than five clubs remain, so the screen can enable or disable
 * adding.
 */
package app.club

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.form.NoteAdapter
import app.fragment.ColorUtils
import app.loader.FootballApi
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.model.Club
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView

/**
 * A null items argument falls back to a new empty list. limitListener is called after every delete
 * callback with whether itemCount is below 5.
 */
class ClubAdapter(
        context: Context,
        items: MutableList<Club>? = mutableListOf(),
        private var limitListener: ClubLimitListener)
    : NoteAdapter<Club>(context, items ?: mutableListOf()) {

    inner class ClubViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        var container: LinearLayout = view.findViewById(R.id.ll_club)
        var image: CircleImageView = view.findViewById(R.id.civ_club_image)
        var titleView: TextView = view.findViewById(R.id.tv_club_title)

        init {
            itemView.setOnClickListener {
                // itemClickListener must be set before any row is tapped, because it is unwrapped
                // with !!.
                itemClickListener!!.onItemClick(it, adapterPosition)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.i_club, parent, false)
        return ClubViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val club = items[position]

        if (holder is ClubViewHolder) {
            // club.color must be a colour string that Color.parseColor accepts, such as "#RRGGBB".
            // It must also be non-null, since the next lines unwrap it.
            holder.container.setBackgroundColor(Color.parseColor(club.color))
            holder.titleView.text = club.title
            holder.titleView.setTextColor(ColorUtils.getTextColor(club.color!!))
            // The placeholder gets the same contrast colour as the title, so it stays visible on
            // the row background. context must be non-null here, because the placeholder is
            // unwrapped with !! before it is handed to Picasso.
            val placeholder = context?.getDrawable(R.drawable.ic_image_placeholder)
            placeholder?.let {
                placeholder.setTintList(ColorStateList.valueOf(ColorUtils.getTextColor(club.color.toString())))
            }

            // FootballApi.buildUrl turns the club's logo value into the address that Picasso loads
            // into the circular image.
            val url = FootballApi.buildUrl(club.logo)
            Picasso.get().load(url).placeholder(placeholder!!).into(holder.image)
        }
    }

    /**
     * Nothing happens without a context. Otherwise a non-cancelable spinner dialog blocks input
     * until the server answers, and the local list changes only if the server reports success.
     */
    override fun removeItem(position: Int) {

        val context = this.context

        if (context != null) {

            val progressLayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            val progress = ProgressBar(context)
            progress.isIndeterminate = true
            progress.layoutParams = progressLayoutParams
            val layout = LinearLayout(context)
            layout.addView(progress)
            val dialogBuilder = AlertDialog.Builder(context)
            dialogBuilder.setCancelable(false)
            dialogBuilder.setView(layout)
            val dialog = dialogBuilder.create()

            // The title bar is removed and the window background made transparent, so only the
            // spinner shows.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            dialog.show()

            // Delete the club
            val api = FootballApi.clubApi
            // The pk is read now, but position is captured and reused later inside the callback to
            // remove the row.
            val clubPk = items[position].pk

            api.deleteClub(clubPk, object : FootballApi.ResultCallback<Any>() {
                override fun onStart(success: Boolean, text: String) {
                    when {
                        // On failure the server's text is shown as a toast and the list stays
                        // unchanged.
                        success -> items.removeAt(position)
                        else -> Toast.makeText(this@ClubAdapter.context, text, Toast.LENGTH_SHORT).show()
                    }
                    // With 5 clubs, a successful delete leaves 4, so setCanAdd(true); a failed one
                    // leaves 5, so setCanAdd(false).
                    limitListener.setCanAdd(itemCount < 5)
                    dialog.dismiss()
                    // Every row is rebound, not just the removed one.
                    notifyDataSetChanged()
                }
            })
        }

    }
}
