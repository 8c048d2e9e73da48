/*
 * Decodes the reply to a profile update in the same way as a profile fetch. A 2xx body's profile
 * object becomes a Profile passed to onSuccess with the detail text, while HTTP errors and
 * transport failures reach onFailure.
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

class ProfileUpdateCallback(val api: ProfileApi, data:HashMap<String, String>, val listener: FootballApi.ResultCallback<Profile>) : Callback<JsonObject> {
    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
        var data:JsonObject?=null
        if(response.isSuccessful){
            Log.d("--ProfileAPI","Profile Update: Success \n$response")
            Log.d("--ProfileAPI","Profile Update: Success \n${response.body()}")
            data = response.body() as JsonObject
            val jsonProfile = data.get("profile")
            // Decoding uses the Gson held by the ProfileApi passed in, so Profile mapping matches
            // the fetch path.
            val profile = api.gson.fromJson(jsonProfile,Profile::class.java)
            val detail = data.get("detail").toString()
            listener.onSuccess(true,detail,profile)
        }else{
            Log.d("--ProfileAPI","Profile Update: Failed $response")
            listener.onFailure(false,"$response")
        }
    }

    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
        LogUtil.w(StringBuilder().append("Profile Update: Failed "), t.localizedMessage?:"", "--ProfileAPI")
        // With no HTTP reply, the throwable's localized message, or an empty string when it has
        // none, is the only detail given.
        listener.onFailure(false,"${t.localizedMessage?:""}")
    }
}
