package app.api

import com.google.gson.Gson
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

// The Gson instance is accepted but not kept.
class SessionApi(val retrofit: Retrofit, gson: Gson) {

    /**
     * Both calls share one path. Upload POSTs the map as form fields, and listing reads it back
     * with GET.
     */
    interface SessionService {
        @FormUrlEncoded
        @POST("api/rv2/gk_session/")
        fun uploadSessions(@FieldMap data: HashMap<String, String>): Call<JsonObject>

        @GET("api/rv2/gk_session/")
        fun getSessions(): Call<JsonObject>

    }

}
