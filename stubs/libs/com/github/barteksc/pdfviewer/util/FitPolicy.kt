// Stand-in for com.github.barteksc.pdfviewer.util.FitPolicy of android-pdf-viewer 3.x (not served by a registry).
package com.github.barteksc.pdfviewer.util

enum class FitPolicy { WIDTH }
