/*
 * Shows the user's profile as a form list that switches between read-only and edit mode through
 * two menu items. On save it copies the form values into the shared UserManager.profile and sends
 * them to the profile service. If the request succeeds, it writes the profile as JSON into the
 * app's files directory; if it fails, it reloads the stored profile and rebuilds the form.
 * onViewCreated must run before the menu is built, because onCreateOptionsMenu reads
 * formAdapter.isEditing and buildFormItems needs the label fields. Photo picking goes through one
 * ImagePicker that also receives this fragment's activity and permission results.
 */
package app.profile.form

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import app.api.ProfileApi
import app.api.ProfileUpdateCallback
import app.form.BaseListFragment
import app.form.FormAdapter
import app.form.FormCallback
import app.form.FormItem
import app.form.Slot
import app.fragment.FragmentHelper
import app.fragment.ImagePicker
import app.loader.FootballApi
import app.loader.UserManager

import com.google.gson.GsonBuilder

import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.model.Note
import com.qualelia.footballsession.model.Profile
import com.qualelia.footballsession.view.App
import com.qualelia.footballsession.view.MainActivity

import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.HashMap
import java.util.Locale

class ProfileEditFragment : BaseListFragment<FormItem>(),
  FormCallback {
  private lateinit var formAdapter: FormAdapter
  /**
   * These label strings are read from resources in onViewCreated. Each one is both a row label and
   * the key passed to formAdapter.findItem when values are read back on save.
   */
  lateinit var PHOTO: String
  lateinit var INFO: String
  lateinit var NAME: String
  lateinit var BIRTHDATE: String
  lateinit var MAINCLUB: String
  lateinit var TELEPHONE: String
  lateinit var QUALIFICATION: String
  lateinit var GOAL: String
  lateinit var imagePicker: ImagePicker
  lateinit var editMenuItem: MenuItem
  lateinit var finishedMenuItem: MenuItem

  override fun onActivityResult(
    requestCode: Int,
    resultCode: Int,
    data: Intent?
  ) {
    // The PHOTO form item holds this same imagePicker instance, so a picked bitmap becomes
    // readable from that item when saving.
    imagePicker.onActivityResult(requestCode, resultCode, data)
  }

  override fun onOptionSelected(optionItem: Slot) {

  }


  override fun onViewCreated(
    view: View,
    savedInstanceState: Bundle?
  ) {
    super.onViewCreated(view, savedInstanceState)
    // Without this call, onCreateOptionsMenu is never invoked and the edit and finish items never
    // appear.
    setHasOptionsMenu(true)
    imagePicker = ImagePicker(
        activity as MainActivity, this
    )

    // The labels must be set before buildFormItems runs below, because every FormItem is built
    // from them.
    PHOTO = getString(R.string.profile_photo_label)
    INFO = getString(R.string.profile_info_label)
    NAME = getString(R.string.profile_name_label)
    BIRTHDATE = getString(R.string.profile_birth_label)
    MAINCLUB = getString(R.string.profile_main_club_label)
    TELEPHONE = getString(R.string.profile_telephone_label)
    QUALIFICATION = getString(R.string.profile_qualification_label)
    GOAL = getString(R.string.profile_goal_label)

    fab.visibility = View.GONE
    activity?.let {
      it.setTitle(getString(R.string.profile))
      formAdapter = FormAdapter(it,
          buildFormItems(UserManager.profile), this, isEditing = false)
      setupRecycler(it, formAdapter, withSwipe = false, withDivider = false)
      // A max of zero means rows of view type 0 are never pooled for reuse, so each one is created
      // fresh.
      recycler.recycledViewPool.setMaxRecycledViews(0, 0)
    }
  }

  override fun onCreateOptionsMenu(
    menu: Menu, inflater: MenuInflater
  ) {
    inflater.inflate(R.menu.profile_menu, menu)
    editMenuItem = menu.findItem(R.id.profile_edit)
    finishedMenuItem = menu.findItem(R.id.profile_update)

    // The menu mirrors the current mode: read-only shows only the edit item, and editing shows
    // only the finish item.
    editMenuItem.isVisible = !formAdapter.isEditing
    finishedMenuItem.isVisible = formAdapter.isEditing
    // Taps on a custom action view are not routed to onOptionsItemSelected by the menu, so they
    // are forwarded here by hand.
    editMenuItem.actionView.setOnClickListener {
      onOptionsItemSelected(editMenuItem)
    }
    finishedMenuItem.actionView.setOnClickListener {
      onOptionsItemSelected(finishedMenuItem)
    }
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    if (item.itemId == R.id.profile_edit) {
      // notifyDataSetChanged rebinds every row so that each one picks up the new isEditing flag.
      editMenuItem.isVisible = false
      finishedMenuItem.isVisible = true
      formAdapter.isEditing = true
      formAdapter.notifyDataSetChanged()
      return true
    }
    if (item.itemId == R.id.profile_update) {
      // Edits are written straight into the shared profile before the server replies; the failure
      // branch restores it by reloading.
      UserManager.profile.let { profile ->

        //get all key values.
        formAdapter.findItem(PHOTO)?.imagePicker?.bitmap?.let {
          profile.setPhoto(it)
        }
        profile.name = formAdapter.findItem(NAME)?.field
        profile.main_club = formAdapter.findItem(MAINCLUB)?.field
        profile.qualification = formAdapter.findItem(QUALIFICATION)?.note?.text
        profile.goal = formAdapter.findItem(GOAL)?.note?.text
        profile.telephone = formAdapter.findItem(TELEPHONE)?.field
        try {
          // The birthdate text is parsed with the UK FULL date style. Text that does not match
          // clears dob, so no dob parameter is sent.
          val dateFormat =
              SimpleDateFormat.getDateInstance(
                  DateFormat.FULL, Locale.UK)
          profile.dob =  dateFormat.parse(
              formAdapter.findItem(BIRTHDATE)?.field)
        } catch (pe: ParseException) {
          profile.dob = null
          pe.printStackTrace()
        }

        val mainActivity = activity as MainActivity
        // The dialog cannot be cancelled, has no title and has a transparent background. Only the
        // spinner shows while the request runs.
        val progressBar = ProgressBar(
            mainActivity).apply {
          isIndeterminate = true
          layoutParams = LinearLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        val dialog = AlertDialog.Builder(
            mainActivity).apply {
        setCancelable(false)
          setView(LinearLayout(
              mainActivity).apply {
            addView(progressBar)
          })
        }.create().apply {
          requestWindowFeature(
              Window.FEATURE_NO_TITLE)
          window!!.setBackgroundDrawable(
              ColorDrawable(Color.TRANSPARENT))
        }
        val callback = object : FootballApi.ResultCallback<Profile?>() {
          // A failure is routed into onSuccess with success false, so both outcomes share the same
          // dialog and mode reset.
          override fun onFailure(tag: Boolean, message: String, errorCode: Int) = onSuccess(false, message, null)

          override fun onSuccess(
              success: Boolean, message: String, result: Profile?
          ) {
            // The keyboard is hidden when active. If nothing has focus, a new View stands in, so a
            // window token can still be passed.
            activity?.let {
              val inputMethodManager =
                  it.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
              if (inputMethodManager?.isActive == true) {
                val focusedView = it.currentFocus
                    ?: View(it)
                (it.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                    .hideSoftInputFromWindow(focusedView.windowToken, 0)
              }
            }
            dialog.dismiss()

            // The form returns to read-only mode whatever the outcome.
            finishedMenuItem.isVisible = false
            editMenuItem.isVisible = true
            formAdapter.isEditing = false
            formAdapter.notifyDataSetChanged()
            if (success) {
              if (result != null) {
                val photoUrl = result.photo_url
                // Of the server's result, only a non-null photo_url is merged into the local
                // profile.
                if (photoUrl != null) {
                  UserManager.profile.photo_url = photoUrl
                }
              }

              // The file sits in the app's files directory under UserManager.profileFileName.
              // Closing the BufferedWriter through use also closes this FileWriter.
              val fos = FileWriter(File(App.appContext?.filesDir?.path,
                  UserManager.profileFileName))
              BufferedWriter(fos).use { writer ->
                GsonBuilder().create().toJson(
                        UserManager.profile, writer)
                Log.d(
                    "--UserManager", "Profile saving Ok: "
                )
              }
            } else {
              // Loading again discards the unsaved edits, and rebuilding the items shows the
              // restored values.
              UserManager.loadProfile()
              formAdapter.items = buildFormItems(
                  UserManager.profile)
              formAdapter.notifyDataSetChanged()
            }
          }
        }
        val profileApi = FootballApi.profileApi
        // Null text fields are sent as empty strings, and dob is sent as yyyy-MM-dd only when it
        // parsed. A cleared birthdate therefore leaves the "dob" key out entirely.
        val params = HashMap<String, String>().apply {
          profile.dob?.let { birthday ->
            put("dob", SimpleDateFormat(
                "yyyy-MM-dd", Locale.UK
            ).format(birthday))
          }
          put("name", profile.name ?: "")
          put("photo", profile.photo)
          put("main_club", profile.main_club ?: "")
          put(
              "qualification", profile.qualification ?: ""
          )
          put("goal", profile.goal ?: "")
          put("telephone", profile.telephone ?: "")
          put("fav_team", profile.fav_team)
          put("cur_club", profile.cur_club)
          put("preferred_position", profile.preferred_position)
        }
        // The dialog is shown before the call is enqueued and is dismissed only in the callback.
        dialog.show()
        // ProfileUpdateCallback receives the api and params as well as the result callback.
        profileApi.retrofit.create(ProfileApi.ProfileService::class.java)
            .updateProfile(params)
            .enqueue(ProfileUpdateCallback(profileApi, params, callback))
      }
      return true
    }
    // Menu items other than edit and update are left unhandled, with false.
    return false
  }

  override fun showFragment(fragment: Fragment) {
      // FragmentHelper.hideFragment is given the activity, the fragment to show and this fragment.
      FragmentHelper.hideFragment((activity as MainActivity), fragment, this)
  }

  override fun onHiddenChanged(hidden: Boolean) {
    // When the fragment becomes visible again, the title is restored and all rows are rebound.
    if (!hidden) {
      activity?.let {
        it.setTitle(context?.getString(R.string.profile))
      }
      formAdapter.notifyDataSetChanged()
    }
  }

  override fun onRequestPermissionsResult(
    requestCode: Int, permissions: Array<String>, grantResults: IntArray
  ) {
    // Only the permissions and grant results are forwarded; the request code is dropped.
    imagePicker.onRequestPermissionsResult(permissions, grantResults)
  }

  override fun onStartHook() {}

  override fun getOptionLabel(optionItem: Slot): String? {
    return null
  }

  override fun onValidityChanged(isAllValid: Boolean) {}

  /**
   * Builds eight rows in display order, and the type numbers choose how FormAdapter renders each
   * row. Qualification and goal keep their text inside a Note, so saving reads them through
   * note.text rather than field.
   */
  fun buildFormItems(profile: Profile): MutableList<FormItem> {

    return listOf(
        FormItem(
            imagePicker = imagePicker,
            photoUrl = profile.photo_url, label = PHOTO,
            type = 5
        ),
        FormItem(
            label = INFO,
            field = context?.getString(R.string.profile_info),
            type = 7
        ),
        FormItem(
            label = NAME,
            field = profile.name, hint = context?.getString(
            R.string.name_required
        ), required = true
        ),
        FormItem(
            label = BIRTHDATE,
            field = profile.getBirthDate(), hint = context?.getString(
            R.string.profile_date_hint
        ),
            type = 4
        ),
        FormItem(
            label = MAINCLUB,
            field = profile.main_club, hint =  context?.getString(R.string.profile_main_club_hint)
        ),
        FormItem(
            label = TELEPHONE,
            field = profile.telephone,
            type = 6, hint = context?.getString(R.string.profile_telephone_hint)
        ),
        FormItem(
            label = QUALIFICATION,
            hint = context?.getString(R.string.profile_qualification_hint),
            note = Note(profile.qualification, context?.getString(
                R.string.profile_qualification_long_hint
            ), QUALIFICATION), type = 3
        ),
        FormItem(
            label = GOAL,
            hint = context?.getString(R.string.profile_goals_hint),
            note = Note(profile.goal,  context?.getString(
            R.string.profile_goals_long_hint
        ),
                GOAL), type = 3
        )
    ).toMutableList()
  }
}
