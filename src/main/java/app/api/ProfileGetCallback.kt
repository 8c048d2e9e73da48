/*
 * Decodes the profile reply. On a 2xx body the profile object is mapped to Profile with the owning
 * ProfileApi's Gson and passed to onSuccess with the detail text. HTTP errors and transport
 * failures go to onFailure with a message.
 */
package app.api

import android.util.Log
import app.loader.FootballApi
import app.util.LogUtil
import com.google.gson.JsonObject
import com.qualelia.footballsession.model.Profile
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ProfileGetCallback(val api: ProfileApi, val listener: FootballApi.ResultCallback<Profile>) : Callback<JsonObject> {
    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
        var data:JsonObject?=null
        if(response.isSuccessful){
            Log.d("--ProfileAPI","Profile Get: Success \n$response")
            Log.d("--ProfileAPI","Profile Get: Success \n${response.body()}")
            data = response.body() as JsonObject
            val jsonProfile = data.get("profile")
            val profile = api.gson.fromJson(jsonProfile,Profile::class.java)
            // Detail is passed as JSON text, so a string value keeps its quote marks.
            val detail = data.get("detail").toString()
            listener.onSuccess(true,detail,profile)
        }else{
            Log.d("--ProfileAPI","Profile Get: Failed $response")
            // The message is the Response's toString, with status code and URL, not the parsed
            // error body.
            listener.onFailure(false,"$response")
        }
    }

    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
        LogUtil.w(StringBuilder().append("Profile Get: Failed "), t.localizedMessage?:"", "--ProfileAPI")
        listener.onFailure(false,"${t.localizedMessage?:""}")
    }
}
