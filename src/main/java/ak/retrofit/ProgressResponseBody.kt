/*
 * Wraps an OkHttp response body so each read of its source reports the running byte total to a
 * progress listener fetched at that moment. The interceptor installs the wrapper on every response
 * that has a body. The wrapped source is built once, on first use, so every caller of source()
 * shares one count.
 */
package ak.retrofit

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.buffer
import progress.ProgressListener

/** A response body that tells its listener of every read, while it has one. */
internal class ProgressResponseBody(
    private val body: ResponseBody,
    private val listener: () -> ProgressListener?,
) : ResponseBody() {
    private val source: BufferedSource by lazy {
        object : ForwardingSource(body.source()) {
            private var total = 0L

            override fun read(sink: Buffer, byteCount: Long): Long {
                val read = super.read(sink, byteCount)
                // End of stream returns -1, which leaves the total unchanged but is still
                // reported, with done set to true.
                if (read > 0) total += read
                // The listener is fetched on each read, and a null listener means that read goes
                // unreported.
                listener()?.onProgress(total, body.contentLength(), read == -1L)
                return read
            }
        }.buffer()
    }

    override fun contentType(): MediaType? = body.contentType()

    override fun contentLength(): Long = body.contentLength()

    override fun source(): BufferedSource = source

    companion object {
        /** A network interceptor that wraps each response body for the listener of the moment. */
        fun interceptor(listener: () -> ProgressListener?): Interceptor = Interceptor { chain ->
            val response = chain.proceed(chain.request())
            val body = response.body ?: return@Interceptor response
            response.newBuilder().body(ProgressResponseBody(body, listener)).build()
        }
    }
}
