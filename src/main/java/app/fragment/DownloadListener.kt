/*
 * Callbacks that a PdfDownloadTask reports to. onProgress has an empty default, so implementers
 * may leave it out.
 */
package app.fragment

import java.io.File

/** Progress and result of a PdfDownloadTask. */
interface DownloadListener {
    /** status: -1 generating, -2 downloading (progress in %), 1 generated, 2 ready. */
    fun onProgress(status: Int, progress: Long) {}

    fun onDownloaded(file: File)
}
