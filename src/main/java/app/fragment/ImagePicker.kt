/*
 * The owning fragment calls pickImage, then must forward onActivityResult and
 * onRequestPermissionsResult here so results reach callback. The decoded bitmap is also kept in
 * bitmap for later reads, as FormAdapter does when it rebinds a photo row.
 */
package app.fragment

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import androidx.fragment.app.Fragment
import com.qualelia.footballsession.view.MainActivity

/**
 * Picks an image from the device for a fragment; the fragment forwards its activity and permission
 * results here. The picked image is scaled by BitmapLoader.
 */
class ImagePicker(private val activity: MainActivity, private val fragment: Fragment) {
    interface Callback {
        fun onResult(hasItem: Boolean, bitmap: Bitmap?)
    }

    var callback: Callback? = null
    var bitmap: Bitmap? = null

    fun pickImage() {
        val intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        // Started from the fragment, so the result comes back through the fragment's
        // onActivityResult with REQUEST_PICK_IMAGE.
        fragment.startActivityForResult(Intent.createChooser(intent, null), REQUEST_PICK_IMAGE)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Other request codes are ignored, so the fragment can forward every result.
        if (requestCode != REQUEST_PICK_IMAGE) return
        if (resultCode == Activity.RESULT_OK && data?.data != null) {
            bitmap = BitmapLoader.loadBitmap(activity, data.data)
            // hasItem is false when the loader returns null. A cancelled pick reports false but
            // leaves any earlier bitmap in place.
            callback?.onResult(bitmap != null, bitmap)
        } else {
            callback?.onResult(false, null)
        }
    }

    /** A granted permission request goes on to the pick. */
    fun onRequestPermissionsResult(permissions: Array<out String>, grantResults: IntArray) {
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            pickImage()
        }
    }

    companion object {
        const val REQUEST_PICK_IMAGE = 1001
    }
}
