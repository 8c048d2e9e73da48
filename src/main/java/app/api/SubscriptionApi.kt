/*
 * Sends the app's subscription state to the server or removes it. Results are only logged, and
 * nothing is returned to the caller. updateSubscription flattens a Subscription into form fields
 * and sends them with PUT. deleteSubscription sends a DELETE keyed by the same fixed application
 * value, GOALKEEPER.
 */
package app.api

import android.util.Log
import app.loader.FootballApi
import app.util.LogUtil
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.qualelia.footballsession.model.Subscription
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.http.DELETE
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.PUT
import retrofit2.http.Query
import java.text.SimpleDateFormat
import java.util.HashMap
import java.util.Locale

// The Gson instance is accepted but not kept.
class SubscriptionApi(val retrofit: Retrofit, gson: Gson) {

    /**
     * The PUT carries form-encoded fields and the DELETE carries a query parameter; both replies
     * come back as untyped JSON.
     */
    interface SubscriptionService {
        @FormUrlEncoded
        @PUT("api/rv2/subscription/")
        fun postSubscription(@FieldMap data: HashMap<String, String>): Call<JsonObject>

        @DELETE("api/rv2/subscription/")
        fun removeSubscription(@Query("application") application: String): Call<JsonObject>

    }

    fun updateSubscription(subscription: Subscription) {
        val data = HashMap<String, String>()
        // A null sku and a null purchase token are sent as empty strings, so every key is always
        // present.
        data.put("sku", subscription.sku ?: "")
        // All three dates use one pattern: the date, a literal T, the time to the second, then the
        // numeric zone offset with no colon, such as +0100. The offset comes from the device's
        // default time zone.
        data.put("purchase_time", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.UK).format(subscription.purchaseTime))
        data.put("purchase_token", subscription.purchaseToken ?: "")
        data.put("auto_renew", subscription.autoRenew.toString())
        data.put("start_date", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.UK).format(subscription.startDate))
        data.put("end_date", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.UK).format(subscription.getEndDate()))
        // This constant matches the query value that deleteSubscription sends.
        data.put("application", "GOALKEEPER")

        retrofit.create(SubscriptionService::class.java).postSubscription(data).enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                if (response.isSuccessful) {
                    val wrapper = response.body() as JsonObject
                    Log.d("--SubscriptionAPI", "Subscription update: Success \n$response")
                    Log.d("--SubscriptionAPI", "Subscription update: Success \n${wrapper}")
                } else {
                    // If the error body is missing or cannot be parsed, the log shows - and the
                    // callback does not throw.
                    val error = try {
                        FootballApi.parseErrorDetail(response.errorBody()!!.string())
                    } catch (e: Exception) {
                        "-"
                    }
                    Log.d("--SubscriptionAPI", "Subscription update: Failed - $error")
                }
            }

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                LogUtil.appendAndLog(StringBuilder().append("Subscription update: Failed "), t.localizedMessage ?: "", "--SubscriptionAPI")
            }
        })
    }

    /**
     * Takes no Subscription. The server entry is chosen only by the application query parameter,
     * and success or failure is only logged with the raw Response.
     */
    fun deleteSubscription() {
        retrofit.create(SubscriptionApi.SubscriptionService::class.java).removeSubscription("GOALKEEPER").enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                if (response.isSuccessful) {
                    Log.d("--SubscriptionAPI", "Subscription Delete: Success \n$response")
                } else {
                    Log.d("--SubscriptionAPI", "Subscription Delete: Failed \n$response")
                }
            }

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                LogUtil.appendAndLog(StringBuilder().append("Subscription Delete: Failed "), t.localizedMessage ?: "", "--SubscriptionAPI")
            }
        })
    }

}
