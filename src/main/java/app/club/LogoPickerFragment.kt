/*
 * Lets the user pick a logo image, shows it, keeps it in logoBitmap and hands the fragment to
 * listener when the FAB is pressed. Activity-result and permission callbacks are forwarded to an
 * ImagePicker built in onViewCreated. Each image tap installs a fresh callback on that picker
 * before starting a pick. The FAB is enabled only while logoBitmap is non-null, and listener reads
 * logoBitmap to move on.
 */
package app.club

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import app.form.ComposeFragment
import app.fragment.ImagePicker
import com.qualelia.footballsession.goalkeeper.R
import com.qualelia.footballsession.view.MainActivity

class LogoPickerFragment : ComposeFragment() {
    lateinit var imagePicker: ImagePicker

    /**
     * Held on the fragment rather than the view, so onViewCreated can show it again when the view
     * is rebuilt.
     */
    var logoBitmap : Bitmap? = null

    var listener: ClubNavigator? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        imagePicker.onActivityResult(requestCode, resultCode, data)
    }


    /**
     * The title set in onViewCreated runs once, so it is set again each time the fragment is shown
     * after being hidden.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        if (!hidden)
        {
            (activity as MainActivity).toolbar.title = getString(R.string.club_logo)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        imagePicker.onRequestPermissionsResult(permissions, grantResults)
    }

    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        super.onViewCreated(v, savedInstanceState)
        logoBitmap?.let{ivImage.setImageBitmap(it)}

        val mainActivity = activity as MainActivity
        // imagePicker is lateinit and set only here. A result or permission callback arriving
        // before onViewCreated would throw UninitializedPropertyAccessException.
        imagePicker = ImagePicker(mainActivity, this)
        mainActivity.toolbar.title = getString(R.string.club_logo)


        llImage.visibility = View.VISIBLE
        ivImage.setOnClickListener {
            // The callback is replaced on every tap, so only the latest pick's callback reports a
            // result.
            imagePicker.callback = object : ImagePicker.Callback {
                override fun onResult(hasItem: Boolean, bitmap: Bitmap?) {
                    if (hasItem) {
                        ivImage.background = null
                        ivImage.setImageBitmap(imagePicker.bitmap)
                        logoBitmap = imagePicker.bitmap
                    }
                    // Runs even when nothing was picked, so a cancelled pick keeps an earlier logo
                    // and leaves the FAB enabled.
                    setFabActive(logoBitmap != null)
                }
            }
            imagePicker.pickImage()
        }

        fab.setOnClickListener {
            listener?.showFragment(this)
        }

        setFabActive(logoBitmap != null)
    }

    override fun clearViews() {

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
