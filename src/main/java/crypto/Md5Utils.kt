/*
 * Hashes the string's UTF-8 bytes with MD5 and writes each of the 16 digest bytes as two
 * lower-case hex digits, giving 32 characters.
 */
package crypto

import java.security.MessageDigest

object Md5Utils {
    /** The MD5 of the text's UTF-8 bytes, in lower-case hex. */
    @JvmStatic
    fun MD5Encode(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
