/*
 * Turns the reply to a PIN request into a single listener call: a 2xx body's detail text, an error
 * body's detail, or a fixed message when no usable reply exists, each with the HTTP code or -1.
 */
package app.api

import android.util.Log
import app.loader.FootballApi
import app.util.LogUtil
import com.google.gson.JsonObject
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PinRequestCallback(val loginApi:LoginApi, val listener: FootballApi.ResultCallback<*>):Callback<JsonObject>{
    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
        var data:JsonObject? = null
        if(response.isSuccessful){
            Log.d("--LoginAPI","Pin request: Success "+response)
            data = response.body()
            val json = loginApi.gson.toJson(data)
            val jsonObject = JSONObject(json)
            val detail = jsonObject.optString("detail")
            // Both outcomes go through listener.onFailure, and the leading true is what marks this
            // branch as the successful one; optString gives an empty string when detail is absent.
            listener.onFailure(true, detail,response.raw().code())
        }else{
            // we can parse the errorBody to get response data
            try {
                // A missing error body or a body that is not a JSON object throws here and lands
                // in the catch, which reports Server error with code -1.
                val errorBody = response.errorBody()!!.string()
                val error = JSONObject(errorBody)
                Log.d("--LoginAPI","Pin request: Failed ${error.get("detail")}")
                listener.onFailure(false, error.get("detail").toString(),response.raw().code())
            }catch (e:Exception){
                Log.d("--LoginAPI","Pin request: Failed - Exception - ${e.localizedMessage}")
                listener.onFailure(false, "Server error",-1)
            }

        }
    }

    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
        LogUtil.w(StringBuilder().append("Pin request: Failed "), t.localizedMessage ?: "Pin request failed", "--LoginAPI")
        listener.onFailure(false,"No connection",-1)
    }
}
