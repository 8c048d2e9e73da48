/*
 * Wraps the server's club operations: saving a club as a form post, listing clubs and deleting one
 * by primary key. Each public method builds a Retrofit proxy for ClubEndpoints, enqueues the call
 * and hands the reply to an inner Callback class. That class logs the outcome and reports to the
 * caller's FootballApi.ResultCallback. Successful replies are read as a Gson JsonObject, error
 * bodies become text through FootballApi.parseErrorDetail, and transport failures are reported as
 * "No connection". Saving and listing report through onSuccess, while deleting reports through
 * onStart.
 */
package app.api

import android.util.Log
import app.loader.FootballApi
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.qualelia.footballsession.model.Club
import com.qualelia.footballsession.model.ClubListing
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.http.DELETE
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * Holds the Retrofit instance used to build endpoint proxies and the Gson used to map the listing
 * reply; the inner callback classes share both.
 */
class ClubApi(val retrofit: Retrofit, val gson: Gson) {

    fun saveClub(club: Club, callback: FootballApi.ResultCallback<Int>) {
        // Null club fields are sent as empty strings, so all four form fields are always present
        // in the POST body.
        val body = hashMapOf("title" to (club.title ?: ""), "email" to (club.email ?: ""), "color" to (club.color ?: ""), "logo" to (club.logo ?: ""))
        // The new club's primary key is not returned here; SaveClubCallback delivers it later.
        retrofit.create(ClubEndpoints::class.java).saveClub(body).enqueue(SaveClubCallback(club, callback))
    }

    fun listClubs(callback: FootballApi.ResultCallback<ClubListing>) {
        retrofit.create(ClubEndpoints::class.java).getClubs().enqueue(ClubListingCallback(callback))
    }

    fun deleteClub(pk: Int, callback: FootballApi.ResultCallback<Any>) {
        // The key travels as the pk query parameter of the DELETE request, so 7 becomes ?pk=7 on
        // the shared club path.
        retrofit.create(ClubEndpoints::class.java).deleteClub(pk.toString()).enqueue(DeleteClubCallback(pk, callback))
    }

    inner class SaveClubCallback(club: Club, val callback: FootballApi.ResultCallback<Int>) : Callback<JsonObject> {
        override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
            if (response.isSuccessful) {
                Log.d("--ClubAPI", "Club Saved: Success \n$response")
                val res = response.body() as JsonObject
                val clubPk = res["club_pk"]
                // club_pk is read through its JSON text, so a numeric 42 gives "42" and then 42. A
                // missing detail key yields the text "null" through Kotlin's nullable toString.
                callback.onSuccess(true, res["detail"].toString(), clubPk.toString().toInt())
            } else {
                val err = FootballApi.parseErrorDetail(response.errorBody()!!.string())
                Log.d("--ClubAPI", "Player assigned: Failed - $err")
                callback.onSuccess(false, err)
            }
        }

        override fun onFailure(call: Call<JsonObject>, t: Throwable) {
            Log.d("--ClubAPI", "Club Saved: Failed " + (t.localizedMessage ?: "Club saved failed"))
            callback.onSuccess(false, "No connection")
        }

    }

    inner class DeleteClubCallback(clubPk: Int, val callback: FootballApi.ResultCallback<Any>) : Callback<JsonObject> {
        override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
            if (response.isSuccessful) {
                Log.d("--ClubAPI", "Club Delete: Success \n$response")
                val res = response.body() as JsonObject
                // Deletion results go to onStart rather than onSuccess, so the caller must handle
                // both outcomes there.
                callback.onStart(true, res["detail"].toString())
            } else {
                val err = FootballApi.parseErrorDetail(response.errorBody()!!.string())
                Log.d("--ClubAPI", "Club Delete: Failed - $err")
                callback.onStart(false, err)
            }
        }

        override fun onFailure(call: Call<JsonObject>, t: Throwable) {
            Log.d("--ClubAPI", "Club Delete: Failed " + (t.localizedMessage ?: "Club delete failed."))
            callback.onStart(false, "No connection")
        }

    }

    inner class ClubListingCallback(val callback: FootballApi.ResultCallback<ClubListing>) : Callback<JsonObject> {
        override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
            if (response.isSuccessful) {
                Log.d("--ClubAPI", "Club Listing: Success \n$response")
                val res = response.body() as JsonObject
                // The whole reply object, not a nested field, is mapped onto ClubListing, so its
                // field names must match the top-level JSON keys.
                val listing = gson.fromJson(res, ClubListing::class.java)
                callback.onSuccess(true, res["detail"].toString(), listing)
            } else {
                val err = FootballApi.parseErrorDetail(response.errorBody()!!.string())
                Log.d("--ClubAPI", "Club Listing: Failed - $err")
                callback.onSuccess(false, err)
            }
        }

        override fun onFailure(call: Call<JsonObject>, t: Throwable) {
            Log.d("--ClubAPI", "Club Listing: Failed " + (t.localizedMessage ?: "Club listing failed"))
            callback.onSuccess(false, "No connection")
        }

    }

    interface ClubEndpoints {

        @POST("api/rv2/gk_club/")
        @FormUrlEncoded
        @JvmSuppressWildcards
        fun saveClub(@FieldMap body: Map<String, String>): Call<JsonObject>

        @GET("api/rv2/gk_club/")
        fun getClubs(): Call<JsonObject>

        @DELETE("api/rv2/gk_club/")
        fun deleteClub(@retrofit2.http.Query("pk") pk: String): Call<JsonObject>
    }

}
