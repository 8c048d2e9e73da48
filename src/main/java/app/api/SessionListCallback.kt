/*
 * Handles the reply to a session-listing request. On success it reads the session_list member into
 * SessionId objects with a new default Gson and passes the detail member's JSON text as the
 * message. Otherwise it reports failure with the raw Response text or the exception message.
 */
package app.api

import android.util.Log
import app.loader.FootballApi
import app.util.LogUtil
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.qualelia.footballsession.model.SessionId
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SessionListCallback(internal val api: SessionApi, internal val callback: FootballApi.ResultCallback<Array<SessionId>>) : Callback<JsonObject> {

    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
        if (response.isSuccessful) {
            Log.d("--ReportAPI", "Session listing: Success $response")
            Log.d("--ReportAPI", "Session listing: Success ${response.body()}")
            val wrapper = response.body() as JsonObject
            // Only session_list is mapped; any other members of the body are not read here except
            // detail.
            val sessionList = Gson().fromJson(wrapper.get("session_list"), Array<SessionId>::class.java)
            val detail = wrapper.get("detail").toString()
            callback.onResult(true, detail, sessionList)
        } else {
            Log.d("--ReportAPI", "Session listing: Failed $response")
            // The error body is not parsed here; the message is the Response's own toString text.
            callback.onResult(false, response.toString())
        }
    }

    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
        LogUtil.appendAndLog(StringBuilder().append("Session listing: Failed "), t.localizedMessage ?: "", "--ReportAPI")
        callback.onResult(false, t.localizedMessage ?: "")
    }

}
