/*
 * Turns the reply to a report-listing request into a call on the ResultCallback. A successful body
 * is parsed whole into ReportRecords with the gateway's Gson. An HTTP error is reduced to its
 * parsed detail text, and a transport failure becomes a fixed message.
 */
package app.api

import android.util.Log
import app.loader.FootballApi
import app.util.LogUtil
import com.google.gson.JsonObject
import com.qualelia.footballsession.model.ReportRecords
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ReportCallback(internal val gateway: ReportApi, internal val callback: FootballApi.ResultCallback<ReportRecords>) : Callback<JsonObject> {

    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
        if (response.isSuccessful) {
            Log.d("--ReportAPI", "Report Listing: Success $response")
            val wrapper = response.body() as JsonObject
            // The whole body is mapped to ReportRecords, not a sub-field. The detail member is
            // then read separately from the same object and passed as its JSON text.
            val records = gateway.gson.fromJson(wrapper, ReportRecords::class.java)
            val detail = wrapper.get("detail").toString()
            callback.onResult(true, detail, records)
        } else {
            val error = FootballApi.parseErrorDetail(response.errorBody()!!.string())
            Log.d("--ReportAPI", "Report Listing: Failed - $error")
            callback.onResult(false, error)
        }
    }

    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
        LogUtil.appendAndLog(StringBuilder().append("Report Listing: Failed - "), t.localizedMessage ?: "", "--ReportAPI")
        // The exception text is only logged; the caller always gets No connection here.
        callback.onResult(false, "No connection")
    }

}
