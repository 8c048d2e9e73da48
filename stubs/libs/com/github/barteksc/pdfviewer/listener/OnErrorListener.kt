// Stand-in for com.github.barteksc.pdfviewer.listener.OnErrorListener of android-pdf-viewer 3.x (not served by a registry).
package com.github.barteksc.pdfviewer.listener

fun interface OnErrorListener {
    fun onError(t: Throwable)
}
