/*
 * Builds one OkHttp client whose network interceptor reports body progress to whichever listener
 * is current, then issues range GETs with it. Each startDownloadFile call makes one request, and
 * removeCurrentProcessInterceptor can silence later reports from another thread.
 */
package ak.retrofit

import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import progress.ProgressListener
import retrofit2.Response

/** Downloads a file from a byte offset on, with an HTTP Range header, telling of its progress. */
class ResumableDownloader(private val url: String, listener: ProgressListener) {
    /**
     * This is volatile because it is cleared on the caller's thread while the interceptor's lambda
     * reads it on the IO thread that runs the call.
     */
    @Volatile
    private var listener: ProgressListener? = listener

    private val client = OkHttpClient.Builder()
        .addNetworkInterceptor(ProgressResponseBody.interceptor { this.listener })
        .build()

    /** One GET with the given Range value, e.g. "bytes=1024-", on an IO thread; the body is left to the caller. */
    fun startDownloadFile(range: String): Observable<Response<ResponseBody>> = Observable.fromCallable {
        val raw = client.newCall(Request.Builder().url(url).header("Range", range).build()).execute()
        val body = raw.body!!
        // Response.error rejects a successful raw response, so branching on isSuccessful gives
        // each factory only the kind of response it accepts.
        if (raw.isSuccessful) Response.success(body, raw) else Response.error(body, raw)
    }.subscribeOn(Schedulers.io())

    /** Stops telling the listener of progress. */
    fun removeCurrentProcessInterceptor() {
        listener = null
    }
}
