/*
 * Fetches the profile by creating a ProfileService proxy from the shared Retrofit and enqueuing
 * its GET. ProfileGetCallback then decodes the reply with this class's gson.
 */
package app.api

import app.loader.FootballApi
import com.google.gson.Gson
import com.qualelia.footballsession.model.Profile
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.PUT

class ProfileApi(val retrofit: Retrofit, val gson: Gson) {
    
    fun getProfile(callback: FootballApi.ResultCallback<Profile>) {
        retrofit.create(ProfileService::class.java).get().enqueue(ProfileGetCallback(this, callback))
    }

    interface ProfileService {
        /**
         * The path is relative, so it resolves under the base URL's path; the PUT below targets
         * the same resource.
         */
        @GET("api/rv2/gk_profile/")
        fun get():Call<JsonObject>

        // Profile
        @FormUrlEncoded
        @PUT("api/rv2/gk_profile/")
        fun updateProfile(@FieldMap body:Map<String,String>): Call<JsonObject>


    }
}
