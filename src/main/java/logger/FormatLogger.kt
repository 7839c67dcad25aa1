/*
 * Pretty-prints JSON with a two-space indent through org.json, and XML through the JDK's identity
 * transformer, logging each at debug level. Input that can't be parsed is logged with an Invalid
 * Json or Invalid Xml prefix instead of throwing. t() stores a tag that the next json or xml call
 * uses and then clears.
 */
package logger

import ak.im.utils.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.StringReader
import java.io.StringWriter
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.stream.StreamResult
import javax.xml.transform.stream.StreamSource

/** Writes JSON and XML to the log, indented; t() names the tag of the next line only. */
object FormatLogger {
    private const val DEFAULT_TAG = "FormatLogger"
    private var nextTag: String? = null

    @JvmStatic
    fun t(tag: String) {
        nextTag = tag
    }

    @JvmStatic
    fun json(json: String?) {
        val text = json?.trim().orEmpty()
        val pretty = try {
            when {
                // Only the first non-space character picks the parser. For example, "  [1,2]"
                // trims to an array, while a bare number such as 42 falls to the invalid branch.
                text.startsWith("{") -> JSONObject(text).toString(2)
                text.startsWith("[") -> JSONArray(text).toString(2)
                else -> "Invalid Json: $text"
            }
        } catch (e: Exception) {
            "Invalid Json: $text"
        }
        Log.d(takeTag(), pretty)
    }

    @JvmStatic
    fun xml(xml: String?) {
        val pretty = try {
            val transformer = TransformerFactory.newInstance().newTransformer()
            transformer.setOutputProperty(OutputKeys.INDENT, "yes")
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2")
            val out = StringWriter()
            transformer.transform(StreamSource(StringReader(xml.orEmpty())), StreamResult(out))
            out.toString()
        } catch (e: Exception) {
            "Invalid Xml: $xml"
        }
        Log.d(takeTag(), pretty)
    }

    /**
     * Returns the pending tag and clears it, so a t() call affects a single log line; with no
     * pending tag, DEFAULT_TAG is used.
     */
    private fun takeTag(): String = (nextTag ?: DEFAULT_TAG).also { nextTag = null }
}
