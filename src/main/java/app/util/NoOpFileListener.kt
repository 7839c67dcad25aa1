/*
 * Implements FileTransferListener while ignoring every callback; onRecvProgress returns false for
 * each progress report.
 */
package app.util

import i1.FileTransferListener

class NoOpFileListener : FileTransferListener {
    override fun receiveFileName(filename: String) {
    }

    override fun onRecvProgress(perMillion: Long, recvFileSize: Long, absolutePath: String): Boolean {
        return false
    }

    override fun onRecvResult(success: Boolean, recvFileSize: String, absolutePath: String) {
    }
}
