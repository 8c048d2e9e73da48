// Stand-in for com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener of android-pdf-viewer 3.x (not served by a registry).
package com.github.barteksc.pdfviewer.listener

fun interface OnLoadCompleteListener {
    fun loadComplete(nbPages: Int)
}
