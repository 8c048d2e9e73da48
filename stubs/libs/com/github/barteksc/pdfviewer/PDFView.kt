// Stand-in for com.github.barteksc.pdfviewer.PDFView of android-pdf-viewer 3.x (not served by a registry).
// It draws nothing: it keeps the file it is given and reports the load complete (with the number of
// pages), or a load error for a missing file or one that does not start with %PDF.
package com.github.barteksc.pdfviewer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.RelativeLayout
import com.github.barteksc.pdfviewer.listener.OnErrorListener
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener
import com.github.barteksc.pdfviewer.util.FitPolicy
import java.io.File
import java.io.IOException

class PDFView(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {
    /** The file of the last load. */
    var file: File? = null
        private set

    fun fromFile(file: File?) = Configurator(file)

    inner class Configurator internal constructor(private val file: File?) {
        private var onError: OnErrorListener? = null
        private var onLoad: OnLoadCompleteListener? = null

        // These ignore their argument, which the library applies to the view.
        fun enableSwipe(enable: Boolean) = this
        fun swipeHorizontal(horizontal: Boolean) = this
        fun enableDoubletap(enable: Boolean) = this
        fun pageFitPolicy(policy: FitPolicy) = this
        fun defaultPage(page: Int) = this
        fun spacing(spacing: Int) = this
        fun onError(listener: OnErrorListener) = apply { onError = listener }
        fun onLoad(listener: OnLoadCompleteListener) = apply { onLoad = listener }

        fun load() {
            this@PDFView.file = file
            val text = try {
                file?.readBytes()?.toString(Charsets.ISO_8859_1)
            } catch (e: IOException) {
                null
            }
            Handler(Looper.getMainLooper()).post {
                if (text == null || !text.startsWith("%PDF")) {
                    onError?.onError(IOException("Not a PDF file: $file"))
                } else {
                    // The page count is the number of /Type /Page markers, at least 1, where the
                    // library reports the parsed page count.
                    onLoad?.loadComplete(maxOf(1, Regex("/Type\\s*/Page(?!s)").findAll(text).count()))
                }
            }
        }
    }
}
