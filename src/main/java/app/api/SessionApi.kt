/*
 * Sends the two session requests to one endpoint path. uploadSessions posts form fields and hands
 * the reply to SessionSyncCallback, while getSessions fetches the list and hands it to
 * SessionListCallback. Each call is queued with enqueue, so results reach the caller only later,
 * through the given ResultCallback.
 */
package app.api

import com.google.gson.Gson
import app.loader.FootballApi
import com.google.gson.JsonObject
import com.qualelia.footballsession.model.Session
import com.qualelia.footballsession.model.SessionId
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

// The Gson instance is accepted but not kept.
class SessionApi(val retrofit: Retrofit, gson: Gson) {

    fun getSessions(callback: FootballApi.ResultCallback<Array<SessionId>>) {
        retrofit.create(SessionService::class.java).getSessions().enqueue(SessionListCallback(this, callback))
    }

    fun uploadSessions(params: HashMap<String, String>, callback: FootballApi.ResultCallback<Array<Session>>) {
        retrofit.create(SessionService::class.java).uploadSessions(params).enqueue(SessionSyncCallback(this, callback))
    }

    /**
     * Both methods share one path, so the HTTP verb alone tells upload from listing.
     */
    interface SessionService {
        @FormUrlEncoded
        @POST("api/rv2/gk_session/")
        fun uploadSessions(@FieldMap data: HashMap<String, String>): Call<JsonObject>

        @GET("api/rv2/gk_session/")
        fun getSessions(): Call<JsonObject>

    }

}
