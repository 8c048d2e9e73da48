/*
 * Decodes the favourite-drill listing: on a 2xx reply the fav_drill_list array becomes an
 * Array<PracticeId> passed with the detail text. Every outcome goes through listener.onSuccess,
 * with false and no data on the failure paths.
 */
package app.api

import android.util.Log
import app.loader.FootballApi
import app.util.LogUtil
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.qualelia.footballsession.model.PracticeId
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PracticeDrillCallback(val api:FavouriteApi,val listener: FootballApi.ResultCallback<Array<PracticeId>>): Callback<JsonObject> {
    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
        var data:JsonObject?=null
        if(response.isSuccessful){
            Log.d("--PracticeAPI","Get Drill Listing: Success")
            data = response.body() as JsonObject
            val jsonArrayString = data.get("fav_drill_list")
            // A new Gson is built for each reply; fromJson yields null when fav_drill_list is
            // absent from the body.
            val rawList = Gson().fromJson(jsonArrayString,Array<PracticeId>::class.java)
            val detail = data.get("detail").toString()
            listener.onSuccess(true,detail,rawList)
        }else{
            Log.d("--PracticeAPI","Get Drill Listing: Failed ${response.raw().code()}")
            Log.d("--PracticeAPI","Get Drill Listing: Failed $response")
            // The message is the Response's own toString, which carries the status code and URL
            // rather than a parsed error.
            listener.onSuccess(false,"$response")
        }
    }

    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
        LogUtil.w(StringBuilder().append("Get Drill Listing: Failed "), t.localizedMessage?:"", "--PracticeAPI")
        listener.onSuccess(false,"${t.localizedMessage?:""}")
    }
}
