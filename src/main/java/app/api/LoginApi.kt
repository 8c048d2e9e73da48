/*
 * Talks to the login, user and device endpoints for the "GOALKEEPER" application. It handles PIN
 * login, remote device logout, checking whether an email is a known user, requesting a PIN for a
 * new user, and listing devices. Login and the user check write into the shared UserManager state
 * (token, profile email, terms flags), and login persists that state with saveToPrefs before
 * reporting. Results reach the caller's ResultCallback as a success flag and a message. Through
 * onFailure they also carry an HTTP code, or -1 when no response arrived.
 */
package app.api

import android.os.Build
import android.util.Log
import app.loader.FootballApi
import app.loader.UserManager
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.qualelia.footballsession.model.Device
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT

/**
 * authRetrofit is used here for the PIN login alone, retrofit for every other call, and gson to
 * convert reply bodies for reading.
 */
class LoginApi(val retrofit: Retrofit, val authRetrofit: Retrofit, val gson: Gson) {

    /**
     * Calls that take an application parameter receive "GOALKEEPER" from the methods below, and
     * each returns a raw JsonObject that the callbacks read by key.
     */
    interface LoginEndpoints {
        @GET("api/rv2/ping/")
        fun ping(): Call<JsonObject>

        @GET("api/rv2/user/")
        fun getUser(@retrofit2.http.Query("email") email: String, @retrofit2.http.Query("application") application: String): Call<JsonObject>

        @POST("api/rv2/login/")
        @FormUrlEncoded
        fun createUser(@Field("email") email: String, @Field("name") name: String,
                       @Field("marketing_opt_in") marketingOptIn: Boolean, @Field("terms_policy_agree") termsPolicyAgree: Boolean,
                       @Field("app_id") device_id: String, @Field("application") application: String): Call<JsonObject>

        /**
         * The devices path takes PUT to register a device and POST to log one out; both send the
         * app id and application as form fields.
         */
        @PUT("api/rv2/devices/")
        @FormUrlEncoded
        fun registerDevice(@Field("app_id") device_id: String, @Field("application") application: String): Call<JsonObject>

        @POST("api/rv2/devices/")
        @FormUrlEncoded
        fun logoutDevice(@Field("app_id") device_id: String, @Field("application") application: String): Call<JsonObject>

        @GET("api/rv2/devices/")
        fun getDevices(@retrofit2.http.Query("application") application: String): Call<JsonObject>

        @GET("api/rv2/login/")
        fun loginWithPin(@retrofit2.http.Query("pin") pin: String, @retrofit2.http.Query("app_id") app_id: String, @retrofit2.http.Query("device") device: String,
                         @retrofit2.http.Query("application") application: String): Call<JsonObject>

        /* Returns:
         * [token]: ""
         * [player_email]: ""
         */
    }

    /**
     * Logs in with a PIN and stores the returned token and e-mail.
     * @param callback ResultCallback of response.
     */
    fun login(pin: String, callback: FootballApi.ResultCallback<Any>) {

        val api = authRetrofit.create(LoginEndpoints::class.java)
        // The device label is the manufacturer and model joined by one space. UserManager.appId
        // must be set before login, or the !! throws.
        api.loginWithPin(pin, UserManager.appId!!, Build.MANUFACTURER + " " + Build.MODEL, "GOALKEEPER").enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                if (response.isSuccessful) {
                    Log.d("--LoginAPI", "Login: Success $response")
                    // The Gson body is serialised again and parsed as an org.json JSONObject so
                    // that optString can supply defaults for missing keys.
                    val jObj = JSONObject(gson.toJson(response.body()))
                    // optString returns an empty string for a missing key, so tk is never null
                    // here.
                    val tk = jObj.optString("token")
                    val em = jObj.optString("player_email")
                    val mess = jObj.optString("detail", "")
                    // Email and token are stored and persisted before the callback runs, so the
                    // listener sees the saved state. An empty token is stored as none (signed out).
                    UserManager.profile.email = em
                    UserManager.token = tk.ifEmpty { null }
                    UserManager.saveToPrefs()
                    // Success means a non-empty token, and the HTTP code is passed either way.
                    // {"token":"abc"} reports true, while a 200 reply without a token reports
                    // false.
                    callback.onFailure(!(tk == null || tk.length == 0), mess, response.code())
                } else {
                    Log.d("--LoginAPI", "Login: Failed $response")
                    // A non-2xx reply leaves the stored token and email untouched and reports the
                    // HTTP status message.
                    callback.onFailure(false, response.message(), response.code())
                }
            }

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                Log.d("--LoginAPI", "Login: Failed " + (t.localizedMessage ?: "Login failed"))
                // -1 is passed as the code because a transport failure has no HTTP response.
                callback.onFailure(false, t.localizedMessage ?: "Login Failed", -1)
            }
        })
    }

    /**
     * Requests that the device with the given app id be logged out remotely.
     * @param callback ResultCallback of response.
     */
    fun logout(appId: String, callback: FootballApi.ResultCallback<Any>) {
        // The app id comes from the caller rather than UserManager, so another device's id, such
        // as one from getDevices, can be sent.
        val api = retrofit.create(LoginEndpoints::class.java)
        api.logoutDevice(appId, "GOALKEEPER").enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                if (response.isSuccessful) {
                    val res = response.body() as JsonObject
                    Log.d("Logout Device: Success", res["detail"].toString())
                    // The detail element's JSON text is passed as the message, so a string detail
                    // keeps its quotation marks.
                    callback.onFailure(true, res["detail"].toString(), response.code())
                } else {
                    Log.d("--LoginAPI", "Logout Device: Failed $response")
                    callback.onFailure(false, response.message(), response.code())
                }
            }

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                Log.d("--LoginAPI", "Logout Device request: Failed " + (t.localizedMessage ?: "Device logout failed"))
                callback.onFailure(false, "No connection", -1)
            }
        })
    }

    fun checkUser(email: String, callback: FootballApi.ResultCallback<Any>) {
        // The email goes as a query parameter, and IsUserCallback decides existing versus new user
        // from the reply status.
        retrofit.create(LoginEndpoints::class.java).getUser(email, "GOALKEEPER").enqueue(IsUserCallback(email, callback))
    }

    /** Creates the user if needed and asks the server to email the login PIN. */
    fun createEmailPinUser(userEmail: String, callback: FootballApi.ResultCallback<Any>) {
        val profile = UserManager.profile
        // A missing profile name is sent as an empty string. The marketing and terms flags are
        // taken from the profile as currently set, and appId must be non-null.
        retrofit.create(LoginEndpoints::class.java).createUser(userEmail, profile.name ?: "", profile.marketingOptIn,
                profile.termsPolicyAgree, UserManager.appId!!, "GOALKEEPER").enqueue(PinRequestCallback(this, callback))
    }

    fun getDevices(callback: FootballApi.ResultCallback<Array<Device>>) {
        retrofit.create(LoginEndpoints::class.java).getDevices("GOALKEEPER").enqueue(DevicesCallback(callback))
    }

    //---- Callback methods

    inner class DevicesCallback(val callback: FootballApi.ResultCallback<Array<Device>>) : Callback<JsonObject> {

        override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
            if (response.isSuccessful) {
                Log.d("--LoginAPI", "Devices: Success $response")
                val res = response.body() as JsonObject
                // Only the devices array of the reply is decoded into Device objects; the loop
                // logs each title and app id before the array is handed on.
                val devices = gson.fromJson(res["devices"], Array<Device>::class.java)
                for (device in devices) {
                    Log.d("--LoginAPI", "Device title: " + device.title)
                    Log.d("--LoginAPI", "Devices app_id: " + device.app_id)
                }
                callback.onSuccess(true, res["detail"].toString(), devices)
            } else {
                Log.d("--LoginAPI", "Devices: Failed $response")
                // This path reports the status message without a device array.
                callback.onSuccess(false, response.message())
            }
        }

        override fun onFailure(call: Call<JsonObject>, t: Throwable) {
            Log.d("--LoginAPI", "Devices: Failed " + (t.localizedMessage ?: "Device request failed."))
            callback.onSuccess(false, t.localizedMessage ?: "Device request failed.")
        }

    }

    /**
     * Reports the ping outcome through onFailure with a success flag. On a transport error it
     * prints the stack trace and uses the exception text, or an empty string, as the message.
     */
    inner class PingCallback(val callback: FootballApi.ResultCallback<Any>) : Callback<JsonObject> {

        override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
            Log.d("--LoginAPI", response.message())
            Log.d("--LoginAPI", response.code().toString())
            Log.d("--LoginAPI", response.toString())
            if (response.isSuccessful) {
                val res = response.body() as JsonObject
                Log.d("Ping: Success", res["detail"].toString())
                callback.onFailure(true, res["detail"].toString(), response.code())
            } else {
                Log.d("--LoginAPI", "Ping: Failed " + response.code())
                Log.d("--LoginAPI", "Ping: Failed " + response.toString())
                callback.onFailure(false, response.message(), response.code())
            }
        }

        override fun onFailure(call: Call<JsonObject>, t: Throwable) {
            Log.d("--LoginAPI", "Ping: Failure " + (t.localizedMessage ?: ""))
            t.printStackTrace()
            callback.onFailure(false, t.localizedMessage ?: "", -1)
        }
    }

    /**
     * Reports like logout: the detail text and HTTP code on success, and "No connection" with -1
     * on transport failure.
     */
    inner class PingDeviceCallback(val callback: FootballApi.ResultCallback<Any>) : Callback<JsonObject> {

        override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
            if (response.isSuccessful) {
                val res = response.body() as JsonObject
                Log.d("Ping Device: Success", res["detail"].toString())
                callback.onFailure(true, res["detail"].toString(), response.code())
            } else {
                Log.d("--LoginAPI", "Ping Device: Failed $response")
                callback.onFailure(false, response.message(), response.code())
            }
        }

        override fun onFailure(call: Call<JsonObject>, t: Throwable) {
            Log.d("--LoginAPI", "Ping Device request: Failed " + (t.localizedMessage ?: "Ping device failed"))
            callback.onFailure(false, "No connection", -1)
        }
    }

    /**
     * Turns the user-lookup status into a verdict. A 2xx means an existing user, a non-2xx with a
     * JSON error body means a new user, and anything else is a server error.
     */
    inner class IsUserCallback(email: String, val callback: FootballApi.ResultCallback<Any>) : Callback<JsonObject> {

        override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
            Log.d("--LoginAPI", "isUser: " + response.code() + " - " + response.message())
            if (response.isSuccessful) {
                val res = response.body() as JsonObject
                Log.d("--LoginAPI", "isUser: Success - " + res["detail"])
                // terms_read sets both UserManager.initialized and the profile's terms agreement;
                // the key must be present, since asBoolean is called on it.
                UserManager.initialized = res["terms_read"].asBoolean
                UserManager.profile.termsPolicyAgree = res["terms_read"].asBoolean
                callback.onFailure(true, "Existing user", response.code())
            } else {
                try {
                    // Parsing the error body is what separates a new user from a server error. For
                    // instance, a 404 with {"detail":"..."} reports "New user" with 404, while an
                    // empty or non-JSON body throws and falls to the catch.
                    val res = JSONObject(response.errorBody()!!.string())
                    Log.d("--LoginAPI", "isUser: Failed - " + res["detail"])
                    callback.onFailure(false, "New user", response.code())
                } catch (e: Exception) {
                    Log.d("--LoginAPI", "isUser: Failed - Exception - " + e.localizedMessage)
                    // The real HTTP code is dropped on this path and -1 is reported instead.
                    callback.onFailure(false, "Server error", -1)
                }

            }
        }

        override fun onFailure(call: Call<JsonObject>, t: Throwable) {
            // The callback is told before the stack trace is printed.
            callback.onFailure(false, "No connection", -1)
            t.printStackTrace()
        }
    }
}
