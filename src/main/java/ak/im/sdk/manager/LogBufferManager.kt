/*
 * Collects log lines in memory under one lock and appends them to a file in the app's files
 * folder. It writes every 50 lines, or whenever flush is called.
 * AKApplication.doPreparedWorkBeforeExit calls flush, so lines short of a batch are written before
 * exit.
 */
package ak.im.sdk.manager

import ak.im.AkeyChatService
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Keeps the app's log lines and writes them, a batch at a time, to files/log/app.log. */
class LogBufferManager private constructor() {
    private val lines = ArrayList<String>()
    /**
     * SimpleDateFormat is not thread-safe, so it is used only inside the lock on lines.
     */
    private val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT)

    fun writeToBuffer(tag: String?, message: String?, prefix: String) {
        synchronized(lines) {
            lines.add(format.format(Date()) + " " + prefix + "/" + tag + ": " + message)
            // flush takes the same lock again, which a JVM monitor allows for the thread already
            // holding it.
            if (lines.size >= BATCH) flush()
        }
    }

    /** Appends the kept lines to the log file; they stay kept while the app has no context. */
    fun flush() {
        synchronized(lines) {
            val context = try {
                AkeyChatService.get()
            } catch (e: IllegalStateException) {
                return
            }
            val file = File(File(context.filesDir, "log"), "app.log")
            file.parentFile?.mkdirs()
            // Lines are cleared only after the append returns, so a write that throws leaves them
            // for the next flush.
            file.appendText(lines.joinToString("\n", postfix = "\n"))
            lines.clear()
        }
    }

    companion object {
        private const val BATCH = 50
        private val shared by lazy { LogBufferManager() }

        @JvmStatic
        fun getInstance(): LogBufferManager = shared
    }
}
