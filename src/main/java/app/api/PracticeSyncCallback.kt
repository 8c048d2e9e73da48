/*
 * Handles the reply to a favourites sync POST. The detail field of a 2xx body is decoded as the
 * updated Array<PracticeId> and also passed back as text. All outcomes use listener.onSuccess,
 * with false and a message on HTTP errors and transport failures.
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

class PracticeSyncCallback(val api: FavouriteApi, val listener: FootballApi.ResultCallback<Array<PracticeId>>): Callback<JsonObject> {
    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
        var data:JsonObject?=null
        if(response.isSuccessful){
            data = response.body() as JsonObject
            Log.d("--PracticeAPI","Practice sync: Success \n$response")
            Log.d("--PracticeAPI","Practice sync: Success \n$data")
            // Here detail holds the favourites array itself, unlike the listing reply, which uses
            // fav_drill_list, so the toString below yields that array as JSON text.
            val rawList = Gson().fromJson(data.get("detail"),Array<PracticeId>::class.java)
            val detail = data.get("detail").toString()
            listener.onSuccess(true,detail,rawList)
        }else{
            val msg =FootballApi.parseErrorDetail(response.errorBody()!!.string())
            Log.d("--PracticeAPI","Practice sync: Failed - $msg")
            listener.onSuccess(false, msg)
        }
    }

    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
        LogUtil.w(StringBuilder().append("Practice sync: Failed "), t.localizedMessage?:"Practice sync failed", "--PracticeAPI")
        listener.onSuccess(false, t.localizedMessage?:"Practice sync failed")
    }
}
