/*
 * Drives the report workflow against the server: loading a report source from a given address,
 * submitting a filled source as form fields, listing report records for the GOALKEEPER application
 * and updating a record's player email. Each method creates a ReportService proxy from the shared
 * Retrofit and enqueues the call asynchronously. It decodes the JSON reply with this class's gson,
 * either inline or through ReportCallback and PlayerAssignedCallback, and answers on the caller's
 * ResultCallback.
 */
package app.api

import android.util.Log
import app.ads.rewarded.PurchaseManager
import app.loader.FootballApi
import app.util.LogUtil
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.qualelia.footballsession.model.ReportRecords
import com.qualelia.footballsession.model.ReportResult
import com.qualelia.footballsession.model.ReportSource
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query
import retrofit2.http.Url

class ReportApi(val retrofit: Retrofit, val gson: Gson) {


    /**
     * Get a ReportSource with questions list.
     * [url] - address of the report source
     */
    fun loadReportSource(
        url: String,
        callback: FootballApi.ResultCallback<ReportSource>
    ) {
        // @Url lets the given address replace the base URL, so url may be absolute or relative to
        // it.
        retrofit.create(ReportService::class.java).get(url)
            .enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if (response.isSuccessful) {
                        Log.d("--ReportAPI", "Get ReportSource: Success - $response")
                        val body = response.body() as JsonObject
                        // The whole body is the ReportSource; no wrapper field is read, unlike the
                        // other replies here.
                        val source = gson.fromJson(body, ReportSource::class.java)
                        callback.onSuccess(true, "ReportSource loaded", source)
                    } else {
                        val msg =
                            FootballApi.parseErrorDetail(response.errorBody()!!.string())
                        Log.d("--ReportAPI", "Get ReportSource: Failed - $msg")
                        callback.onFailure(false, msg)
                    }
                }

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    LogUtil.w(
                        StringBuilder().append("Get ReportSource: Failed - "),
                        t.localizedMessage ?: "",
                        "--ReportAPI"
                    )
                    callback.onFailure(false, "No connection")
                }
            })
    }


    fun submitReport(source: ReportSource, callback: FootballApi.ResultCallback<ReportResult>){
        // Values start nullable so that missing player, position, age group or report type fields
        // can be written directly; they become empty strings before sending.
        val data = HashMap<String,String?>()
        // A null or empty email is sent as -, so email "" gives player_email -, while a null name
        // later becomes "".
        data["player_email"] = if(source.player?.email.isNullOrEmpty()) "-" else source.player?.email
        data["player_name"] = source.player?.name
        data["position"] = source.position?.title
        data["age_group"] = source.ageGroup?.title
        data["report_type"] = source.reportType?.title
        // The full source and its simplified question list travel as JSON strings inside form
        // fields.
        data["report_source"] = gson.toJson(source)
        data["questions"] = gson.toJson(source.getSimpleQuestions())
        data["application"] = "GOALKEEPER"
        val purchase = PurchaseManager
        val subscription = purchase.currentSubscription
        // Sends the current subscription's sku, or an empty string when PurchaseManager holds no
        // subscription.
        data["has_subscription"] = subscription?.sku ?: ""
        // Retrofit rejects null values in a FieldMap, so each null is replaced with an empty
        // string before the call.
        retrofit.create(ReportService::class.java).submitReportData(HashMap(data.mapValues { it.value ?: "" })).enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                if(response.isSuccessful){
                    Log.d("--ReportAPI","Report submission: Success")
                    val body = response.body() as JsonObject
                    val result = gson.fromJson(body.get("report_result"),ReportResult::class.java)
                    val detail = body.get("detail").toString()
                    // Both outcomes go through onProgress with the HTTP status code; the result is
                    // null when the request failed, and the code is -1 when no reply arrived.
                    val code = response.raw().code()
                    callback.onProgress(true,detail,result,code)
                }else{
                    val error = FootballApi.parseErrorDetail(response.errorBody()!!.string())
                    Log.d("--ReportAPI","Report submission: Failed - $error")
                    Log.d("--ReportAPI","Report submission: Failed - ${response.raw().code()}")
                    callback.onProgress(false,error,null, response.raw().code())
                }
            }

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                LogUtil.w(StringBuilder().append("Report submission: Failed "), t.localizedMessage?:"", "--ReportAPI")
                callback.onProgress(false,"No connection", null, -1)
            }
        })
    }

    fun loadReports(callback: FootballApi.ResultCallback<ReportRecords>) {
        // The index is filtered by the application query value GOALKEEPER, the same value sent as
        // the application field with submissions.
        retrofit.create(ReportService::class.java).getReportIndex("GOALKEEPER").enqueue(ReportCallback(this, callback))
    }

    /** Sends the report record's uuid and player email to the report index (the server emails the report). */
    fun assignPlayer(record: ReportRecords.ReportRecord, callback: FootballApi.ResultCallback<ReportRecords.ReportRecord>) {
        // A null uuid or email is sent as an empty string, since FieldMap values may not be null.
        val meta = hashMapOf<String, String?>("uuid" to (record.uuid ?: ""), "player_email" to (record.player_email ?: ""))
        retrofit.create(ReportService::class.java).postReportIndex(meta).enqueue(PlayerAssignedCallback(this, callback))
    }

    interface ReportService {

        /**Get the report index*/
        @GET("api/rv2/report_index/")
        fun getReportIndex(@Query("application")app: String):Call<JsonObject>

        @GET
        fun get(@Url url:String):Call<JsonObject>

        /**Submit report source*/
        @FormUrlEncoded
        @POST("/api/rv2/report/")
        fun submitReportData(@FieldMap data:HashMap<String, String?>):Call<JsonObject>

        /**
         * Despite its name, this issues a PUT to the report index with form-encoded fields.
         */
        @FormUrlEncoded
        @PUT("/api/rv2/report_index/")
        fun postReportIndex(@FieldMap meta: HashMap<String, String?>):Call<JsonObject>
    }
}
