/*
 * Builds a Retrofit proxy of AKAPI on baseUrl that converts bodies with Gson and returns RxJava 2
 * Observables.
 */
package api

import ak.im.module.UpdateResult
import io.reactivex.Observable
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST
import java.util.concurrent.TimeUnit

/**
 * The client of the app's HTTP API at baseUrl. The two flags ask for the signed-in user's token
 * and server id on each request; this build has no signed-in session to add them from.
 */
class AkeyApiClient(private val baseUrl: String, private val needToken: Boolean, private val needServerId: Boolean) {

    interface AKAPI {
        @POST("app/update/role")
        fun getUpdateRole(@Body data: Map<String, String?>): Observable<UpdateResult>
    }

    /**
     * Each call builds a new OkHttpClient and Retrofit. The timeout bounds each whole call
     * (connect, send and read), and 0 means no limit.
     */
    fun getAKAPI(timeoutSeconds: Int): AKAPI = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(OkHttpClient.Builder().callTimeout(timeoutSeconds.toLong(), TimeUnit.SECONDS).build())
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()
        .create(AKAPI::class.java)
}
