/*
 * Wraps the favourite-drill endpoints. Each call builds a FavouriteService proxy from the shared
 * Retrofit instance and enqueues it asynchronously. The JSON reply goes to a callback class that
 * decodes PracticeId arrays for the caller's ResultCallback.
 */
package app.api

import com.google.gson.Gson
import app.loader.FootballApi
import com.google.gson.JsonObject
import com.qualelia.footballsession.model.PracticeId
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * The gson argument is not kept as a property; the callbacks decode with their own Gson instances.
 */
class FavouriteApi(val retrofit: Retrofit, gson: Gson) {

    fun getFavourites(callback: FootballApi.ResultCallback<Array<PracticeId>>) {
        retrofit.create(FavouriteService::class.java).getFavourites().enqueue(PracticeDrillCallback(this, callback))
    }

    fun syncFavourites(params: HashMap<String, String>, callback: FootballApi.ResultCallback<Array<PracticeId>>) {
        retrofit.create(FavouriteService::class.java).addFavourite(params).enqueue(PracticeSyncCallback(this, callback))
    }


    interface FavouriteService {

        // favourite
        @GET("/api/rv2/gk_favourite/")
        fun getFavourites():Call<JsonObject>




        @FormUrlEncoded
        @POST("api/rv2/gk_favourite/")
        fun addFavourite(@FieldMap data:HashMap<String, String>):Call<JsonObject>
    }
}
