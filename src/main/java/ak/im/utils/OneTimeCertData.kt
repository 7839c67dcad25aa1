/*
 * save writes all six fields as one JSON object under a single key-value entry, and savedCert
 * reads back only the cert field; the other fields live only in memory.
 */
package ak.im.utils

import ak.db.KeyValueDb
import com.alibaba.fastjson.JSON

/** The mTLS client certificate bundle last downloaded, and its saved copy. */
object OneTimeCertData {
    private const val KEY = "one_time_cert_data"

    var kid: String? = null
    var share: String? = null
    var iv: String? = null
    var pass: String? = null
    var cert: String? = null
    var key: String? = null

    /**
     * Writes what the fields hold at this moment, replacing any earlier entry.
     */
    fun save() {
        KeyValueDb.KV().putString(KEY, JSON.toJSONString(
            mapOf("kid" to kid, "share" to share, "iv" to iv, "pass" to pass, "cert" to cert, "key" to key)))
    }

    /** The certificate that save() kept, or null. */
    fun savedCert(): String? = KeyValueDb.KV().getString(KEY, "").ifEmpty { null }?.let { JSON.parseObject(it).getString("cert") }
}
