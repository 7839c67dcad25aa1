/*
 * Functional interface, so a lambda can receive the bytes read, the total length and whether the
 * download has finished.
 */
package progress

/** Told how many bytes of a download have arrived, of how many (-1 when unknown). */
fun interface ProgressListener {
    fun onProgress(bytesRead: Long, contentLength: Long, done: Boolean)
}
