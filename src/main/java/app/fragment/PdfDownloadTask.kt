/*
 * Copies a URL's bytes into a cache file on AsyncTask's worker thread and reports back on the main
 * thread. doInBackground publishes (code, value) pairs, and onProgressUpdate hands them to the
 * listener: -1 at start, 1 once the stream opens, -2 with a percent while copying, and 2 with 100
 * when the file is ready. onPostExecute passes the file on only when it is non-null. Set listener,
 * lastModified and forceDownload before execute, because the worker thread reads them.
 */
package app.fragment

import android.os.AsyncTask
import com.qualelia.footballsession.view.App
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Date

/**
 * Downloads a PDF into the cache folder under fileName. A cached copy not older than lastModified
 * is used as it is, unless forceDownload is set. A failed download reports nothing.
 */
class PdfDownloadTask(private val fileName: String) : AsyncTask<String, Long, File?>() {
    var listener: DownloadListener? = null
    var lastModified: Date? = null
    var forceDownload: Boolean = false

    fun setDownloadListener(l: DownloadListener) {
        listener = l
    }

    override fun doInBackground(vararg params: String): File? {
        val file = File(App.appContext!!.cacheDir, fileName)
        publishProgress(-1L, 0L)
        // A null lastModified compares as 0, so any non-empty cached file is reused. With
        // lastModified at 900 ms, a file stamped 1000 ms is reused and one stamped 800 ms is
        // fetched again.
        if (!forceDownload && file.exists() && file.length() > 0 && file.lastModified() >= (lastModified?.time ?: 0L)) {
            publishProgress(2L, 100L)
            return file
        }
        var connection: HttpURLConnection? = null
        try {
            connection = URL(params[0]).openConnection() as HttpURLConnection
            val total = connection.contentLengthLong
            connection.inputStream.use { input ->
                publishProgress(1L, 100L)
                file.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    var done = 0L
                    var n = input.read(buffer)
                    while (n >= 0) {
                        if (isCancelled) return null
                        output.write(buffer, 0, n)
                        done += n
                        // This is an integer percent, e.g. 4096 of 16384 bytes gives 25. Nothing
                        // is sent when the server gives no length (-1).
                        if (total > 0) publishProgress(-2L, done * 100 / total)
                        n = input.read(buffer)
                    }
                }
            }
            publishProgress(2L, 100L)
            return file
        } catch (e: IOException) {
            e.printStackTrace()
            // Removes the failed file so the cache check above cannot reuse it later.
            file.delete()
            return null
        } finally {
            connection?.disconnect()
        }
    }

    override fun onProgressUpdate(vararg values: Long?) {
        listener?.onProgress(values[0]!!.toInt(), values[1]!!)
    }

    override fun onPostExecute(result: File?) {
        if (result != null) listener?.onDownloaded(result)
    }
}
