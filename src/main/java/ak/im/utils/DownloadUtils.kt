/*
 * Runs blocking GET requests for text and small files, so callers must stay off the main thread.
 * Both public calls go through get, which builds a per-call client from one shared OkHttpClient
 * with the caller's timeout, proxy and DNS. It logs the code under a key from buildLogKey, lets a
 * reader turn the response into a result, and closes the response afterwards. Any exception,
 * whether from the network or the reader, becomes the caller's failure value instead of being
 * thrown.
 */
package ak.im.utils

import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.net.Proxy
import java.util.concurrent.TimeUnit

/** Plain downloads over OkHttp, for config files and language packs. */
object DownloadUtils {
    /**
     * newBuilder shares this client's connection pool and dispatcher, so the per-call clients
     * reuse its connections.
     */
    private val client = OkHttpClient()

    /** A key naming the download in logs: the business and the URL without its query. */
    fun buildLogKey(business: String, fileUrl: String): String = business + "@" + fileUrl.substringBefore('?')

    /** The body of a successful GET, or null. */
    fun downloadText(logKey: String, url: String, headers: Map<String, String>?, proxy: Proxy?,
                     dns: Dns?, timeoutMillis: Int): String? =
        get(logKey, url, headers, proxy, dns, timeoutMillis, null) { response ->
            if (response.isSuccessful) response.body?.string() else null
        }

    /** Saves a GET's body to savePath; answers the HTTP code (-1 on failure) and the path saved. */
    fun downloadToFile(logKey: String, url: String, savePath: String, headers: Map<String, String>?,
                       proxy: Proxy?, dns: Dns?, timeoutMillis: Int): Pair<Int, String?> =
        get(logKey, url, headers, proxy, dns, timeoutMillis, Pair(-1, null)) { response ->
            val body = response.body
            // A failed code returns that code with no path, e.g. (404, null); -1 is kept for calls
            // that threw.
            if (!response.isSuccessful || body == null) return@get Pair(response.code, null)
            // Overwrites savePath, creating its folders first.
            FileUtil.write(File(savePath), body.byteStream(), false)
            Pair(response.code, savePath)
        }

    /** Runs the GET and reads its response; when it can't be had, logs why and answers failed. */
    private fun <T> get(logKey: String, url: String, headers: Map<String, String>?, proxy: Proxy?, dns: Dns?,
                        timeoutMillis: Int, failed: T, read: (Response) -> T): T {
        return try {
            // use closes the response even when the reader throws, and before the failure value is
            // returned.
            clientFor(proxy, dns, timeoutMillis).newCall(request(url, headers)).execute().use { response ->
                Log.i("DownloadUtils", "$logKey code:${response.code}")
                read(response)
            }
        } catch (e: Exception) {
            Log.e("DownloadUtils", "$logKey failed:${e.message}")
            failed
        }
    }

    private fun request(url: String, headers: Map<String, String>?): Request {
        val builder = Request.Builder().url(url)
        // header replaces any earlier value of the same name.
        headers?.forEach { (name, value) -> builder.header(name, value) }
        return builder.build()
    }

    private fun clientFor(proxy: Proxy?, dns: Dns?, timeoutMillis: Int): OkHttpClient {
        // callTimeout bounds the whole call, from DNS through reading the body inside read; a
        // timeoutMillis of 0 means no limit.
        val builder = client.newBuilder().callTimeout(timeoutMillis.toLong(), TimeUnit.MILLISECONDS)
        proxy?.let { builder.proxy(it) }
        dns?.let { builder.dns(it) }
        return builder.build()
    }
}
