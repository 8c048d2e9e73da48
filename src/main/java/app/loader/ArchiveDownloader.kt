package app.loader

import android.util.Log
import com.google.gson.GsonBuilder
import com.qualelia.footballsession.view.App
import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Path
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.zip.GZIPInputStream

/**
 * This class uses the android Retrofit library to fetch file content from the server and notify
 * the listener when the file has been downloaded.  Each file download operates on a single use
 * callback basis.
 */
object ArchiveDownloader {

  /**
   * Built once on first access. App.appContext must already be set, or the !! below throws. The
   * cache is 1024*1024*2 = 2,097,152 bytes.
   */
  private val retrofit: Retrofit = run {
    val gson = GsonBuilder().setLenient().create()
    val client = OkHttpClient()
    val okBuilder = client.newBuilder()
    okBuilder.cache(Cache(File(App.appContext?.cacheDir!!, "http"), (1024 * 1024 * 2).toLong()))
    val cacheClient = okBuilder.build()
    Retrofit.Builder()
        .baseUrl(FootballApi.serverUrl)
        .client(cacheClient)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .build()
  }

  interface MediaService {
    @GET("media/{filename}")
    fun fetchMedia(@Path("filename") fileName: String): Call<ResponseBody>
  }

  /*--------------------------------------------------------------------------------------------*
   * The file will be decompressed into a file in the cache directory and the listener notified
   * with its content.
   *--------------------------------------------------------------------------------------------*/

  fun download(fileName: String, listener: DownloadListener, forced :Boolean) {
    // ".gz" is appended, so "drills" requests media/drills.gz. Each call gets a fresh single-use
    // callback.
    retrofit.create(MediaService::class.java).fetchMedia("${fileName}.gz").enqueue(DownloadCallback(forced, fileName,  listener))
  }

  /*--------------------------------------------------------------------------------------------*
   * DownloadCallback
   *--------------------------------------------------------------------------------------------*/

  /**
   * This class is the internal implementation to asynchronously download the file requested.  Unless
   * forced, nothing is done when the server ETAG matches the stored one.  Otherwise the stored
   * version data is updated, the file is decompressed and saved, and the listener triggered.
   */
  private class DownloadCallback(private val forced :Boolean, private val fileName: String, val listener: DownloadListener) : Callback<ResponseBody> {
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
      Log.d("-----", "Data Status " + response.raw().code())
      Log.d("-----", "Data Status " + response.isSuccessful)

      if (response.isSuccessful) {
        Log.d("-----", "Data Ok " + response.raw().headers().toString())
        // OkHttp header lookup ignores case, so "ETag" also matches.
        val remoteDataSha = response.raw().header("ETAG")
        val dataDateRaw = response.raw().header("Last-Modified")
        // The download is skipped only when it is not forced, the server sent an ETAG, and that
        // ETAG equals the stored one. A skipped download never calls the listener.
        if (!forced && remoteDataSha != null && remoteDataSha == UserManager.dataEtag) {
          /*-------------------------------------------------------------------------------------*
           * The version we have locally is no different then the server version. Just do nothing
           * other then log no new version available
           *-------------------------------------------------------------------------------------*/
          Log.d("-----", "NO new data available")
        } else {
          /*-------------------------------------------------------------------------------------*
           * We have fetched a new version from the server. We have to decompress the file and
           * replace the local version.  Note, we do not call the listener until after the unzip
           * has been completed to ensure the data is available.
           *-------------------------------------------------------------------------------------*/
          Log.d("-----", "New data available " + response)
          // Last-Modified is an HTTP date (RFC 1123), e.g. "Wed, 21 Oct 2015 07:28:00 GMT".
          val dataDate = if (dataDateRaw != null)
            SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.UK).parse(dataDateRaw)
          else null

          /* The gzipped body. */
          val zipped = response.body()!!

          /*-----------------------------------------------------------------------------------*
           * Save the newly fetched, decompressed string data to device file and return this
           * string.
           *-----------------------------------------------------------------------------------*/

          val jsonString : String? = try {
            val output  = StringBuilder()

            val file = File(App.appContext?.cacheDir, fileName)

            // The whole gzipped body is read into memory before it is decompressed.
            val streamIn = GZIPInputStream(ByteArrayInputStream(zipped.bytes()))
            val bufferedReader = BufferedReader(InputStreamReader(streamIn))
            // readLine drops line terminators, so both the returned string and the cached file
            // hold the lines joined with no newlines.
            try {
              var newData = bufferedReader.readLine()
              while (newData != null) {
                output.append(newData)
                newData = bufferedReader.readLine()
              }
            } finally {
              bufferedReader.close()
              streamIn.close()
            }
            // Written only after the whole archive is read, so a bad archive leaves the cached file as it was.
            val outputStreamWriter = BufferedWriter(OutputStreamWriter(FileOutputStream(file)))
            val json = output.toString()
            try {
              outputStreamWriter.write(json)
            } finally {
              // Closing the writer flushes its buffer to the file; a failed write still closes it.
              outputStreamWriter.close()
            }

            json
          } catch (e: Exception) {
            // On any failure the listener is not called and the stored version is kept.
            e.printStackTrace()
            null
          }
          if (jsonString != null) {
            /** Store the version data and created date in user manager. */
            UserManager.dataDate = dataDate
            // With no ETAG this stores null, so the next unforced download is not skipped.
            UserManager.dataEtag = remoteDataSha
            UserManager.saveToPrefs()
            // Retrofit on Android delivers this callback on the main thread, so the listener runs
            // there.
            listener.onDownloaded(jsonString)
          }
        }
      } else {
        // A non-2xx response is only logged, and the listener is not called. The same holds for
        // onFailure below.
        Log.d("-----", "NO new data available")
      }
    }

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
      Log.d("-----", "Download NOT Ok:  " + (t.localizedMessage ?: "Download failed."))
      t.printStackTrace()
    }
  }
}
