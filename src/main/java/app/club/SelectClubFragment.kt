/*
 * Lists clubs from FootballApi.clubApi and runs a four-step form (logo, name, email, colour) that
 * builds and saves a new club. The fragment acts as the navigator for every step: showFragment
 * gets the finished step, copies its value into the shared club field and opens the next step
 * through FragmentHelper.hideFragment, passing itself as listener. After the colour step it pops
 * the form off the back stack, shows a non-cancellable progress dialog and calls saveClub with
 * SaveClubCallback, which reloads this list. Tapping a listed club instead hands it to listener as
 * a Slot and goes back.
 */
package app.club

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.form.FormCallback
import app.form.ItemSelectListener
import app.form.NoteAdapter
import app.form.Slot
import app.form.SwipeRefreshFragment
import app.fragment.FragmentHelper
import app.loader.FootballApi
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.model.Club
import com.qualelia.footballsession.model.ClubListing
import com.qualelia.footballsession.view.MainActivity
import kotlin.math.roundToInt

class SelectClubFragment : SwipeRefreshFragment<Club>(), ClubNavigator, ItemSelectListener, ClubLimitListener
{
    var listener: FormCallback? = null

    // The club being built by the form. The FAB creates a new one, and each step fills in one
    // field through null-safe calls.
    var club: Club? = null

    // Each form step calls this from its FAB with itself as frag. The if/else chain dispatches on
    // the concrete step type, and any other type only hides the keyboard.
    override fun showFragment(frag: Fragment) {
        activity?.apply {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            if (imm != null && imm.isActive) {

                //Find the currently focused view, so we can grab the correct window token from it.
                var view = currentFocus

                //If no view currently has focus, create a new one, just so we can grab a window token from it
                if (view == null) {
                    view = View(this)
                }
                (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(
                    view.getWindowToken(),
                    0
                )
            }
        }
        if (frag is LogoPickerFragment)
        {
            // A null logoBitmap leaves the club's logo as it was.
            frag.logoBitmap?.apply { club?.setLogoString(this) }
            val next = ClubNameFragment()
            next.listener = this
            // Each next step is prefilled from club, so values already set are shown again.
            next.clubName = club?.title
            FragmentHelper.hideFragment(activity as MainActivity, next, frag)
        }
        else if (frag is ClubNameFragment)
        {
            club?.title = frag.clubName
            val next = EmailFragment()
            next.listener = this
            next.email = club?.email
            FragmentHelper.hideFragment(activity as MainActivity, next, frag)
        }
        else if (frag is EmailFragment)
        {
            club?.email = frag.email
            val next = ColorPickerFragment()
            next.colorListener = this
            // colorPosition is -1 until onColorSelected reports a choice.
            next.selectedPosition = colorPosition
            FragmentHelper.hideFragment(activity as MainActivity, next, frag)

        }
        else if (frag is ColorPickerFragment)
        {
            // selectedPosition indexes the colour adapter, whose items are colour Ints.
            club?.setColorFromInt((frag.list.adapter as ColorPickerFragment.ColorAdapter).getItem(frag.selectedPosition) as Int)
            // it is safe to pop the backstack here and there is no back capability
            val manager = (activity as MainActivity).supportFragmentManager
            // popBackStack matches entries by name, so this only removes the form if the logo step
            // was added under LogoPickerFragment's class name. Being inclusive, it drops that
            // entry and every step above it in one call.
            manager.popBackStack(
                LogoPickerFragment::class.java.name,
                FragmentManager.POP_BACK_STACK_INCLUSIVE)

            // save now
            val host = activity as MainActivity
            val layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            val progress = ProgressBar(host)
            progress.isIndeterminate = true
            progress.layoutParams = layoutParams
            val layout = LinearLayout(host)
            layout.addView(progress)
            val builder = AlertDialog.Builder(host)
            // The user cannot cancel the dialog. SaveClubCallback dismisses it on both success and
            // failure.
            builder.setCancelable(false)
            builder.setView(layout)
            val dialog = builder.create()
            // With no title and a transparent window background, only the spinner is visible.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.show()

            club?.apply {
                FootballApi.clubApi.saveClub(this@apply, SaveClubCallback(this@SelectClubFragment, dialog))
            }
        }
    }

    // Reloads whenever the list is shown again after another fragment hid it, for example when the
    // form ends.
    override fun onHiddenChanged(hidden: Boolean) {
        if (!hidden) {
            loadClubs()
            (activity as MainActivity).toolbar.title = getString(R.string.select_club)
        }
    }

    // -1 until setSelectedPosition is called. It is passed on as the slot index so the form knows
    // which slot to fill.
    private var selectedIndex = -1

    override fun setSelectedPosition(position: Int) {
        selectedIndex = position
    }

    override fun setCanAdd(can: Boolean) {
        updateFabState(can)
    }

    var colorPosition = -1

    // The request is asynchronous and its callback can arrive after the fragment is detached, so
    // view work is guarded by isAdded. A success with a null result or null clubs leaves the list
    // untouched, but the blank state and the refresh spinner are still updated.
    fun loadClubs() {
        FootballApi.clubApi.listClubs(object : FootballApi.ResultCallback<ClubListing>() {
            override fun onSuccess(success: Boolean, message: String, result: ClubListing?) {
                if (success) {
                    result?.apply {
                        this.clubs?.apply {
                            // Replaces the adapter's items wholesale with a mutable copy of the
                            // listing.
                            adapter?.items = this.toMutableList()
                            adapter?.notifyDataSetChanged()
                            if (isAdded) {
                                // Any successful load enables the FAB. The five-club cap is
                                // enforced later, in the FAB handler.
                                updateFabState(true)
                            }
                        }
                    }
                } else activity?.let {
                    Toast.makeText(it as MainActivity, message, Toast.LENGTH_SHORT)
                        .show()
                }
                if (isAdded) {
                    updateBlankState()
                    val refresh = view!!.findViewById<SwipeRefreshLayout>(R.id.l_refresh)
                    refresh?.isRefreshing = false
                }
            }
        })
    }

    // A swipe-to-refresh starts a reload, and loadClubs' callback turns the spinner off.
    override fun onRefresh() {
        loadClubs()
    }

    override fun onResume() {
        super.onResume()
        loadClubs()
    }

    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        super.onViewCreated(v, savedInstanceState)
        blankHeader.text = getString(R.string.no_club)
        blankDescription.text = getString(R.string.tap_to_add_a_new_club)

        activity?.apply {
            (this as MainActivity).toolbar.title = this@SelectClubFragment.getString(R.string.select_club)

            val clubAdapter = ClubAdapter(this, null, this@SelectClubFragment)
            clubAdapter.itemClickListener = object : NoteAdapter.ItemClickListener {
                // position indexes clubAdapter.items, which loadClubs replaces on every reload.
                // Going back afterwards returns to the screen that opened this list.
                override fun onItemClick(v: View, position: Int) {
                    // hand the picked club to the form, then go back to it
                    val slot = Slot()
                    slot.value = clubAdapter.items[position]
                    slot.index = selectedIndex
                    listener?.onOptionSelected(slot)
                    this@apply.onBackPressed()
                }
            }

            setupRecycler(
                this@apply,
                clubAdapter,
                true,
                title = this@SelectClubFragment.getString(R.string.delete_club),
                message = this@SelectClubFragment.getString(R.string.deleted_club_cant_restore)
            )
        }

        fab.setOnClickListener {
            adapter?.apply {
                // With 4 clubs the form still opens, so a fifth can be added. At a count of 5,
                // this dialog is shown instead.
                if (itemCount > 4) {
                    // 5 or more clubs exist
                    val con = this@SelectClubFragment.context!!
                    val title = getString(R.string.maximum_entry_reached)
                    val message = getString(R.string.maximum_entry_reached_message)

                    // Builds a custom title and message view with 16 dp of padding converted to
                    // pixels, for example density 2.75 gives 44 px.
                    fun createDialog(context: Context, title: String, message: String) {
                        val scale = context.getResources().getDisplayMetrics().density
                        val dpAsPixels = (16 * scale).roundToInt()

                        val titleV = TextView(context)
                        titleV.text = title
                        titleV.textSize = 20f
                        titleV.setTypeface(titleV?.typeface, Typeface.BOLD_ITALIC)
                        titleV.setPadding(dpAsPixels, dpAsPixels, dpAsPixels, dpAsPixels)
                        val messageV = TextView(context)
                        messageV.text = message
                        messageV.textSize = 16f
                        messageV.setPadding(dpAsPixels, dpAsPixels, dpAsPixels, dpAsPixels)
                        val l = LinearLayout(context)
                        l.orientation = LinearLayout.VERTICAL
                        l.addView(titleV)
                        l.addView(messageV)
                        val builder = AlertDialog.Builder(context)
                        builder.setCancelable(true)
                        builder.setView(l)
                        // A positive button with a null listener still closes the dialog when
                        // tapped.
                        builder.setPositiveButton("OK", null)
                        val dialog = builder.create()
                        dialog.show()
                    }
                    createDialog(con, title, message)
                } else {
                    // start the new club form with the logo step
                    club = Club()
                    val next = LogoPickerFragment()
                    next.listener = this@SelectClubFragment
                    FragmentHelper.hideFragment(activity as MainActivity, next, this@SelectClubFragment)

                }
            }
        }

        // The FAB starts disabled until the first successful load enables it.
        updateFabState(false)
    }

    // Stores the chosen colour index. showFragment passes it to the next ColorPickerFragment as
    // its starting selection.
    override fun onColorSelected(position: Int) {
        colorPosition = position
    }


}
