/*
 * Handles the reply to a report-index update. A 2xx body is split into its record object, decoded
 * with the report API's Gson, and its detail text, and both go to onSuccess. Otherwise an error
 * message goes to onFailure.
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

class PlayerAssignedCallback(val reportApi:ReportApi, val listener: FootballApi.ResultCallback<ReportRecords.ReportRecord>):Callback<JsonObject> {
    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
        var data:JsonObject?=null
        if(response.isSuccessful){
            Log.d("--ReportAPI","Player assigned: Success")
            data = response.body() as JsonObject
            val record = reportApi.gson.fromJson(data.get("record"),ReportRecords.ReportRecord::class.java)
            // toString on the JSON element keeps JSON quoting, so a detail of Done arrives with
            // its quote marks.
            val detail = data.get("detail").toString()
            listener.onSuccess(true,detail,record)
        }else{
            val msg = FootballApi.parseErrorDetail(response.errorBody()!!.string())
            Log.d("--ReportAPI","Player assigned: Failed - $msg")
            listener.onFailure(false,msg)
        }
    }

    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
        LogUtil.w(StringBuilder().append("Player assigned: Failed - "), t.localizedMessage?:"", "--ReportAPI")
        // Transport failures with no HTTP reply are reported as No connection.
        listener.onFailure(false,"No connection")
    }
}
