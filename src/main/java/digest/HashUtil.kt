/*
 * Streams a file through MD5 in 8 KiB chunks, so the file is never held in memory whole, and
 * writes the 16-byte digest as 32 lower-case hex characters.
 */
package digest

import java.io.File
import java.security.MessageDigest

object HashUtil {
    /** The file's MD5 in lower-case hex, or "" when it can't be read. */
    @JvmStatic
    fun calculateMD5(file: File): String {
        // Directories and missing paths give the empty string. Read errors after this check still
        // throw IOException.
        if (!file.isFile) return ""
        val digest = MessageDigest.getInstance("MD5")
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
