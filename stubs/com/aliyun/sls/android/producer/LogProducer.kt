// Stand-in for the Aliyun log producer SDK (com.aliyun.sls.android.producer), which no registry
// here serves and which is native code. A client keeps, in order, every log it is given, and
// reports each send through its callback: unauthorized while any credential is empty, else ok.
// A destroyed client takes no more logs.
package com.aliyun.sls.android.producer

import android.content.Context

/** One log: its fields and the second it was made. */
class Log {
    val content: MutableMap<String, String> = LinkedHashMap()
    private val logTime = System.currentTimeMillis() / 1000

    fun putContent(key: String, value: String?) {
        content[key] = value ?: ""
    }

    fun getLogTime(): Long = logTime
}

enum class LogProducerResult(val code: Int) {
    LOG_PRODUCER_OK(0),
    LOG_PRODUCER_INVALID(1),
    LOG_PRODUCER_SEND_UNAUTHORIZED(7);

    companion object {
        @JvmStatic
        fun fromInt(code: Int): LogProducerResult? = values().firstOrNull { it.code == code }
    }
}

class LogProducerConfig(val context: Context) {
    @JvmField var endpoint = ""
    @JvmField var project = ""
    @JvmField var logstore = ""
    @JvmField var accessKeyId = ""
    @JvmField var accessKeySecret = ""
    @JvmField var securityToken = ""
    @JvmField var persistent = 0
    @JvmField var persistentFilePath = ""
    @JvmField var persistentForceFlush = 0
    @JvmField var persistentMaxFileCount = 0
    @JvmField var persistentMaxFileSize = 0
    @JvmField var persistentMaxLogCount = 0

    fun setEndpoint(value: String) { endpoint = value }
    fun setProject(value: String) { project = value }
    fun setLogstore(value: String) { logstore = value }
    fun setAccessKeyId(value: String) { accessKeyId = value }
    fun setAccessKeySecret(value: String) { accessKeySecret = value }
    fun setPersistent(value: Int) { persistent = value }
    fun setPersistentFilePath(value: String) { persistentFilePath = value }
    fun setPersistentForceFlush(value: Int) { persistentForceFlush = value }
    fun setPersistentMaxFileCount(value: Int) { persistentMaxFileCount = value }
    fun setPersistentMaxFileSize(value: Int) { persistentMaxFileSize = value }
    fun setPersistentMaxLogCount(value: Int) { persistentMaxLogCount = value }

    fun resetSecurityToken(keyId: String, keySecret: String, token: String) {
        accessKeyId = keyId
        accessKeySecret = keySecret
        securityToken = token
    }
}

fun interface LogProducerCallback {
    fun onCall(resultCode: Int, reqId: String, errorMessage: String, logBytes: Int, compressedBytes: Int)
}

class LogProducerClient(val config: LogProducerConfig, private val callback: LogProducerCallback?) {
    /** Every log given to this client, in order. */
    val logs: MutableList<Log> = mutableListOf()

    var destroyed = false
        private set

    fun addLog(log: Log?): LogProducerResult {
        if (log == null || destroyed || config.endpoint.isEmpty() || config.project.isEmpty() || config.logstore.isEmpty()) {
            return LogProducerResult.LOG_PRODUCER_INVALID
        }
        synchronized(logs) { logs.add(log) }
        val result = if (config.accessKeyId.isEmpty() || config.accessKeySecret.isEmpty() || config.securityToken.isEmpty()) {
            LogProducerResult.LOG_PRODUCER_SEND_UNAUTHORIZED
        } else {
            LogProducerResult.LOG_PRODUCER_OK
        }
        val bytes = log.content.toString().length
        // The callback runs at once on the calling thread, with the log count as request id,
        // unlike the SDK, which uploads in the background and calls back after the send.
        callback?.onCall(result.code, logs.size.toString(), if (result == LogProducerResult.LOG_PRODUCER_OK) "" else result.name, bytes, bytes)
        return LogProducerResult.LOG_PRODUCER_OK
    }

    fun destroyLogProducer() {
        destroyed = true
    }
}
