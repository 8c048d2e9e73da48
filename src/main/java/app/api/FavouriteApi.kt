package app.api

import com.google.gson.Gson
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

class FavouriteApi(val retrofit: Retrofit, gson: Gson) {



    interface FavouriteService {

        // favourite
        @GET("/api/rv2/gk_favourite/")
        fun getFavourites():Call<JsonObject>




        @FormUrlEncoded
        @POST("api/rv2/gk_favourite/")
        fun addFavourite(@FieldMap data:HashMap<String, String>):Call<JsonObject>
    }
}
