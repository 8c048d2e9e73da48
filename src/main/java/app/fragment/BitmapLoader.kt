/*
 * Loads an image from a content Uri as a downscaled Bitmap and turns it upright using its EXIF
 * orientation tag. The Uri is opened three times through the content resolver: once for dimensions
 * only, once for the sampled decode, and once inside applyExifRotation for the EXIF tag. It must
 * therefore stay readable for all three opens.
 */
package app.fragment

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.InputStream

object BitmapLoader {

    fun loadBitmap(context: Context, uri: Uri?): Bitmap? {
        var inputStream: InputStream?
        if (uri != null) {
            val boundsOptions = BitmapFactory.Options()
            boundsOptions.inJustDecodeBounds = true

            // first load the bounds only
            inputStream = context.contentResolver.openInputStream(uri)
            inputStream.use {
                BitmapFactory.decodeStream(inputStream, null, boundsOptions)
            }

            // bounds, and bitmapOptions below, are the same Options object as boundsOptions, so
            // the second decode reuses it with only the flags changed.
            val bounds = boundsOptions

            val requestedSize = 1024
            var scale = 1
            if (bounds.outHeight > requestedSize || bounds.outWidth > requestedSize) {
                scale = Math.round(
                        bounds.outHeight.toFloat() / requestedSize.toFloat())
                val widthScale = Math.round(
                        bounds.outWidth.toFloat() / requestedSize.toFloat())
                if (scale >= widthScale) {
                  scale = widthScale
                }
                // Compute the size to make the max size not greater than 2048K
                val pixelsCount = (bounds.outWidth * bounds.outHeight).toFloat()
                // For 4000x3000, the ratios round to 3 and 4 and scale starts at 3. 12,000,000/9
                // is under 2,097,152, so no step is added. For 2000x100, scale starts at 0, the
                // division by zero gives Infinity, and the loop lifts scale to 1.
                while (pixelsCount / (scale * scale).toFloat() > requestedSize * requestedSize * 2) {
                  scale++
                }
            }

            // Load the bitmap with inSampleSize set
            val bitmapOptions = boundsOptions
            bitmapOptions.inSampleSize = scale
            bitmapOptions.inJustDecodeBounds = false

            // use closed the first stream, so the full decode needs a fresh one.
            inputStream = context.contentResolver.openInputStream(uri)

            inputStream.use {
                var bitmap = BitmapFactory.decodeStream(inputStream, null, bitmapOptions)
                return applyExifRotation(context, bitmap, uri)
            }
        }

        return null
    }

    fun applyExifRotation(context: Context, bitmap: Bitmap?, uri: Uri): Bitmap? {
        // read the rotation according to the EXIF tag and rotate the bitmap accordingly
        context.contentResolver.openInputStream(uri)?.use { inputStream ->
            val exif = ExifInterface(inputStream)
            val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1)
            // Only values 3, 6 and 8 rotate. Any other value, including the mirrored ones, returns
            // the bitmap as decoded.
            val rotationDegrees =
                    when (orientation) {
                        3 -> 180f
                        6 -> 90f
                        8 -> 270f
                        else -> 0f
                    }
            if (rotationDegrees != 0f) {
                val matrix = Matrix()
                matrix.postRotate(rotationDegrees)
                val result = Bitmap.createBitmap(bitmap!!, 0, 0,
                        bitmap.width, bitmap.height, matrix, true)
                // The source bitmap is recycled, so only the returned one may be used.
                bitmap.recycle()
                return result
            }
        }
        return bitmap
    }
}
