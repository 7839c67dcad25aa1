/*
 * Builds one HTTP call to a server with Retrofit but does not run it; the caller must execute or
 * enqueue the returned Call. Each call gets a fresh OkHttp client and a generic interface whose
 * path is filled in whole. The parameters are split between the query and the body.
 */
package ak.im.module

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.QueryMap
import java.util.concurrent.TimeUnit

object AKCDiscoverGlobal {
    private interface GlobalApi {
        /**
         * encoded = true lets a path with slashes, such as a/b, go in unescaped.
         */
        @POST("{path}")
        fun post(@Path("path", encoded = true) path: String, @QueryMap query: Map<String, String>,
                 @Body body: okhttp3.RequestBody): Call<ResponseBody>

        @GET("{path}")
        fun get(@Path("path", encoded = true) path: String, @QueryMap query: Map<String, String>): Call<ResponseBody>
    }

    /**
     * A call of path on baseUrl: the params go as a JSON body (a POST with jsonBody) or as the
     * query, the sign params always as the query. retries 0 makes no retry on a failed connection.
     * Null for a method other than GET or POST.
     */
    fun apiCall(baseUrl: String, path: String, retries: Int, method: String, params: Map<String, String>,
                jsonBody: Boolean, timeoutSeconds: Int, signParams: List<Pair<String, String>>): Call<ResponseBody>? {
        // Any positive retries only turns on OkHttp's retry on connection failure; the count
        // itself is not used. A timeoutSeconds of 0 means no call timeout.
        val client = OkHttpClient.Builder()
            .retryOnConnectionFailure(retries > 0)
            .callTimeout(timeoutSeconds.toLong(), TimeUnit.SECONDS)
            .build()
        val api = Retrofit.Builder().baseUrl(baseUrl).client(client).build().create(GlobalApi::class.java)
        // Sign params go in first, and in query + params a key from params replaces the same sign
        // key: {t=1} plus {t=2} sends t=2.
        val query = LinkedHashMap(signParams.toMap())
        return when (method.uppercase()) {
            "POST" -> if (jsonBody) {
                api.post(path, query, com.alibaba.fastjson.JSON.toJSONString(params).toRequestBody("application/json".toMediaType()))
            } else {
                api.post(path, query + params, ByteArray(0).toRequestBody())
            }
            "GET" -> api.get(path, query + params)
            else -> null
        }
    }
}
