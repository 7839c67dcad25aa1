/*
 * Downloads one URL through its own OkHttp client, whose network interceptor wraps each response
 * body in ProgressResponseBody. Reads by the observer drive the progress listener, which turns the
 * byte count into a percentage for DownloadFileListener, so progress advances only as the observer
 * consumes the body. The request runs on an RxJava IO thread, and the observer owns the body and
 * must close it.
 */
package ak.retrofit

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import progress.ProgressListener
import java.io.File
import java.io.IOException

/** A response body with the length the server announced. */
class RichResponseInfo<T>(val responseBody: T, val contentLength: Long)

/** Downloads one file; the observer reads the body, and the listener hears the percentage. */
class FileDownloader(private val url: String, private val listener: DownloadFileListener) {

    interface DownloadFileListener {
        fun onProgress(progress: Int)

        fun onFailed()
    }

    /**
     * Reports nothing when the length is unknown; 30 of 120 bytes reports 25.
     */
    private val progress = ProgressListener { read, length, _ ->
        if (length > 0) listener.onProgress((read * 100 / length).toInt())
    }

    private val client = OkHttpClient.Builder()
        .addNetworkInterceptor(ProgressResponseBody.interceptor { progress })
        .build()

    /** Makes the file's folder, then hands the body to the observer on an IO thread. */
    fun startDownloadFile(file: File, observer: Observer<RichResponseInfo<ResponseBody>>) {
        file.parentFile?.mkdirs()
        Observable.fromCallable {
            val response = client.newCall(Request.Builder().url(url).build()).execute()
            // A non-2xx response is closed here, since no one else gets it, and becomes an
            // IOException that reaches onFailed and the observer's onError.
            if (!response.isSuccessful) {
                response.close()
                throw IOException("HTTP ${response.code} for $url")
            }
            val body = response.body!!
            // contentLength is -1 when the server announced no length.
            RichResponseInfo(body, body.contentLength())
        }
            .doOnError { listener.onFailed() }
            .subscribeOn(Schedulers.io())
            .subscribe(observer)
    }
}
