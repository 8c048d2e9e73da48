package app.loader

import android.util.Log
import app.api.ClubApi
import app.api.FavouriteApi
import app.api.LoginApi
import app.api.ProfileApi
import app.api.ReportApi
import app.api.SessionApi
import app.api.SubscriptionApi
import app.fragment.ExcludeFieldStrategy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Holds the API objects used to make HTTP requests to the server.
 */
object FootballApi {
    /**
     * All seven are assigned in init below, which runs on first access to FootballApi, so they are
     * set before any outside read.
     */
    lateinit var loginApi: LoginApi
    lateinit var reportApi: ReportApi
    lateinit var sessionApi: SessionApi
    lateinit var favouriteApi: FavouriteApi
    lateinit var profileApi: ProfileApi
    lateinit var clubApi: ClubApi
    lateinit var syncApi: SubscriptionApi

    /** The server's address: the system property "server.url", else the app's own server. */
    val serverUrl: String = System.getProperty("server.url") ?: "https://api.example"

    /**
     * Builds an OkHttp client with the given interceptors and, if given, a connect timeout.
     */
    private fun client(connectTimeoutMs: Long?, vararg interceptor: AuthInterceptor): OkHttpClient {
        // Interceptors are added in the order given. Application interceptors run once per call,
        // before any redirect or retry.
        val builder = OkHttpClient.Builder()
        for (i in interceptor) {
            builder.interceptors().add(i)
        }
        /* Set the timeout in case the server hangs. */
        if (connectTimeoutMs != null) {
            // With null, OkHttp keeps its default connect timeout of 10 seconds.
            builder.connectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS)
        }
        return builder.build()
    }

    /**
     * This class is used by the Retrofit API in order to add the authorization header to each
     * Api request.
     */
    private class AuthInterceptor internal constructor(private val type: Int) : Interceptor {

        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            // Both known types set the same header. The token is read on every request, so a token
            // changed after init is used without rebuilding the clients.
            when (type) {
                TYPE_AUTHORIZED //  | Add auth token to the request                                                       __ | //
                -> {
                    val original = chain.request()
                    val request = original
                            .newBuilder()
                            .header("Authorization", "Token ${UserManager.token}")
                            .build()
                    return chain.proceed(request)
                }
                TYPE_OPEN //  | Add token to the request                                                       __ | //
                -> {
                    val original = chain.request()
                    val request = original
                            .newBuilder()
                            .header("Authorization", "Token ${UserManager.token}")
                            .build()
                    return chain.proceed(request)
                }
                else
                -> {
                    // Only types 0 and 1 are ever constructed, by the companion below.
                    throw IllegalStateException()
                }
            }
        }

        companion object {
            private val TYPE_OPEN = 0
            private val TYPE_AUTHORIZED = 1
            val authorizedInstance = AuthInterceptor(TYPE_AUTHORIZED)
            val openInstance = AuthInterceptor(TYPE_OPEN)
        }
    }

    /*--------------------------------------------------------------------------------------------*
     * API CALLBACK                                                                                *
     *--------------------------------------------------------------------------------------------*/

    /**
     * A response handler/callback which can be passed as anonymous inner class during api calls
     */
    open class ResultCallback<in T> {
        /**
         * Every method is a no-op by default, so a caller overrides only what it needs. A progress
         * of -99 means no value was given.
         */
        open fun onSuccess(tag: Boolean, message: String, data: T? = null) {}

        open fun onProgress(tag: Boolean, message: String, data: T? = null, progress: Int = -99) {}

        open fun onStart(tag: Boolean, message: String) {}

        open fun onResult(tag: Boolean, message: String?, data: T? = null) {}

        open fun onFailure(tag: Boolean, message: String, errorCode: Int = -1) {}
    }

    /*--------------------------------------------------------------------------------------------*
     * INITIALIZATION                                                                             *
     *--------------------------------------------------------------------------------------------*/

    /* Initialize the retrofit API object */
    init {
        // 200000 ms gives login calls a 200 second connect timeout.
        val loginClient = client(200000L, AuthInterceptor.authorizedInstance)
        val retrofitLogin = Retrofit.Builder()
                .client(loginClient)
                .baseUrl(serverUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        // No client is set, so Retrofit builds a plain OkHttpClient and these requests carry no
        // Authorization header.
        val retrofitHeadersLess = Retrofit.Builder()
                .baseUrl(serverUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        val client = client(null, AuthInterceptor.openInstance)
        val retrofit = Retrofit.Builder()
                .client(client)
                .baseUrl(serverUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build()

        /* Gson object to parse the JSON from the server. */
        val gson: Gson = GsonBuilder()
                .addSerializationExclusionStrategy(ExcludeFieldStrategy())
                .setDateFormat("MMM d, yyyy hh:mm:ss aaa")
                .create()

        // LoginApi gets both the header-adding and the header-less Retrofit. Every other API
        // shares one Retrofit and one Gson.
        loginApi = LoginApi(retrofitLogin, retrofitHeadersLess, gson)
        reportApi = ReportApi(retrofit, gson)
        sessionApi = SessionApi(retrofit, gson)
        favouriteApi = FavouriteApi(retrofit, gson)
        profileApi = ProfileApi(retrofit, gson)
        clubApi = ClubApi(retrofit, gson)
        syncApi = SubscriptionApi(retrofit, gson)
    }

    /*--------------------------------------------------------------------------------------------*
     * HELPER METHODS                                                                             *
     *--------------------------------------------------------------------------------------------*/

    /**
     * @param endPoint - The endpoint to append to the server address.
     * @return The server address followed by the endpoint.
     */
    fun buildUrl(endPoint: String?): String {
        return serverUrl + endPoint
    }

    /**
     * Parse the detail message for the API server response error.
     * @param responseErrorBodyString - The raw HTTP response error body string
     * @return A text snippet suitable for showing to end-users that describes what happened
     */
    fun parseErrorDetail(responseErrorBodyString: String): String {
        // Any failure gives "Server Error", including a body that is not JSON or a JSON object
        // with no "detail" key. For example, {"detail":"Invalid token"} returns "Invalid token".
        return try {
            Log.d("NETWORK", responseErrorBodyString)
            val jsonError = JSONObject(responseErrorBodyString)
            /* [Debug logging] */
            Log.d("Api Error: ", jsonError.toString())
            /* Get the "detail" value. */
            jsonError.get("detail").toString()
        } catch (e: Exception) {
            e.printStackTrace()
            "Server Error"
        }
    }
}
