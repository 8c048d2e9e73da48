package app.loader

import android.os.AsyncTask
import android.util.Log
import app.fragment.DateTypeAdapter
import com.google.gson.GsonBuilder
import com.google.gson.JsonIOException
import com.google.gson.JsonSyntaxException
import com.qualelia.footballsession.view.App
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException
import java.util.Date

class DiskStore(
    val tag: String
) {

  /**
   * @param clazz - Type reference of the data held by this Store
   * @param fileName - Name of the File (optionally with extension) to load from disk onto RAM
   * @return List<T> - The loaded items, empty if loading failed
   */
  fun <T> load(clazz: Class<Array<T>>, fileName: String) : MutableList<T> {
    // The result is never null. A missing file or a parse error yields an empty list.
    val data = mutableListOf<T>()
    var reader: BufferedReader? = null

    try {
      /* Open the file in the app's files directory; its JSON array is parsed by Gson into
       * an array of the type given by the clazz parameter. */
      val cachedAccountFile = File(App.appContext?.filesDir?.path, fileName)
      val gsonReader = GsonBuilder()
          .registerTypeAdapter(Date::class.java, DateTypeAdapter())
          .create()

      reader = BufferedReader(FileReader(cachedAccountFile))
      // clazz must be an array type, such as Array<Drill>::class.java, because the file holds a
      // JSON array.
      // An empty file, or one holding only null, parses to null and adds nothing.
      gsonReader.fromJson<Array<T>>(reader, clazz)?.let { data.addAll(it) }
      Log.d("--DiskManager", "~~$tag loading Ok - $data")
    } catch (e: IOException) {
      e.printStackTrace()
      Log.d("--DiskManager", "~~$tag loading NOT Ok")
    } catch (e: JsonSyntaxException) {
      e.printStackTrace()
      Log.d("--DiskManager", "~~$tag loading NOT Ok")
    } finally {
      // Close the reader in any case.
      reader?.close()
    }
    return data
  }

  /**
   * Save data to disk.
   */
  fun <T> save(data: List<T>?, fileName: String) {
    /* Make sure that we don't save the data array to disk if it's null. */
    if (data == null) return
    val cacheFile = File(App.appContext?.filesDir?.path, fileName)
    writeJson(data.toMutableList(), cacheFile, tag)
  }

  companion object {
    /**
     * Writes data as JSON to file, replacing what it held. A failed write, flush or close (a full
     * disk) is logged, not thrown; the result is whether the write and its flush went through.
     */
    fun writeJson(data: Any, file: File, tag: String): Boolean {
      // FileWriter truncates any existing file before Gson writes.
      val writer = FileWriter(file)
      val bufferedWriter = BufferedWriter(writer)
      try {
        GsonBuilder()
            .registerTypeAdapter(Date::class.java, DateTypeAdapter())
            .create()
            .toJson(data, bufferedWriter)
        // Flushed here, so that a write failing in the buffer's last part (a full disk) is caught below.
        bufferedWriter.flush()
        Log.d("--DiskManager", "~~$tag saving Ok")
        return true
      } catch (e: IOException) {
        e.printStackTrace()
        Log.d("--DiskManager", "~~$tag saving NOT Ok")
      } catch (e: JsonIOException) {
        // Gson wraps a failed write (a full disk) in JsonIOException.
        e.printStackTrace()
        Log.d("--DiskManager", "~~$tag saving NOT Ok")
      } finally {
        // Runs even after an error, so the file is closed; close writes out what a failed write
        // left, and may fail the same way.
        try {
          bufferedWriter.close()
        } catch (e: IOException) {
          e.printStackTrace()
        }
      }
      return false
    }
  }

  /**
   * Simple task to run disk io in the background
   */
  class DiskTask(private var callback: TaskCallback) : AsyncTask<Void, Void, String>() {

    interface TaskCallback {
      fun onTaskDone()
    }

    /**
     * The callback runs on the background thread. Nothing is delivered back to the main thread,
     * and the returned "" is unused.
     */
    override fun doInBackground(vararg params: Void?): String {
      if (!isCancelled) callback.onTaskDone()
      return ""
    }
  }
}
