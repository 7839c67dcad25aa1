/*
 * Decodes with the MIME decoder, which skips line breaks and other characters outside the
 * alphabet. The IllegalArgumentException raised for bad padding becomes null, and null input also
 * gives null.
 */
package codec

import java.util.Base64

/** Base64 decoding that answers null for text that is not Base64. */
object Base64Codec {
    @JvmStatic
    fun decode(text: String?): ByteArray? = text?.let { decode(it.toByteArray(Charsets.US_ASCII)) }

    @JvmStatic
    fun decode(data: ByteArray?): ByteArray? = try {
        data?.let { Base64.getMimeDecoder().decode(it) }
    } catch (e: IllegalArgumentException) {
        null
    }
}
