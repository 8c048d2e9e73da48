/*
 * Handles the reply to a session upload. On success the detail member is read as an array of
 * Session, with Date fields decoded by DateTypeAdapter. On an HTTP error the parsed error detail
 * is reported instead, and a transport failure passes on the exception message or an empty string.
 */
package app.api

import android.util.Log
import app.fragment.DateTypeAdapter
import app.loader.FootballApi
import app.util.LogUtil
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.qualelia.footballsession.model.Session
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Date

class SessionSyncCallback(internal val api: SessionApi, internal val callback: FootballApi.ResultCallback<Array<Session>>) : Callback<JsonObject> {

    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
        if (response.isSuccessful) {
            val wrapper = response.body() as JsonObject

            Log.d("--ReportAPI", "Sessions sync: Success \n$response")
            Log.d("--ReportAPI", "Sessions sync: Success \n$wrapper")

            // Dates need the registered DateTypeAdapter, so a builder set up with it is created
            // for each reply before create is called.
            val builder = GsonBuilder()
            builder.registerTypeAdapter(Date::class.java, DateTypeAdapter())
            val sessionList = builder.create().fromJson(wrapper.get("detail"), Array<Session>::class.java)
            // The message is the JSON text of the same detail array just parsed, not a separate
            // status string.
            val detail = wrapper.get("detail").toString()
            callback.onResult(true, detail, sessionList)
        } else {
            val error = FootballApi.parseErrorDetail(response.errorBody()!!.string())
            Log.d("--ReportAPI", "Session sync: Failed - $error")
            callback.onResult(false, error)
        }
    }

    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
        LogUtil.appendAndLog(StringBuilder().append("Session sync: Failed "), t.localizedMessage ?: "", "--ReportAPI")
        callback.onResult(false, t.localizedMessage ?: "")
    }

}
