/*
 * Callback contract for a received file. Progress comes in parts per million along with the bytes
 * received so far, and onRecvProgress returns a Boolean to its caller.
 */
package i1

/** Told of a file transfer: the name, the progress and the result. */
interface FileTransferListener {
    fun receiveFileName(filename: String)

    fun onRecvProgress(perMillion: Long, recvFileSize: Long, absolutePath: String): Boolean

    fun onRecvResult(success: Boolean, recvFileSize: String, absolutePath: String)
}
