/*
 * Wraps a fixed pool of daemon threads that all share one name. Any throwable from a handler is
 * logged instead of reaching the pool, so a failing block doesn't end its thread's work.
 */
package ak.worker

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Runs the blocks it is handed on its own threads; with one thread, in the order handed. */
class LogWorker {
    /**
     * Using addHandler before initilize throws UninitializedPropertyAccessException.
     */
    private lateinit var executor: ExecutorService

    fun initilize(name: String, threads: Int) {
        executor = Executors.newFixedThreadPool(threads) { Thread(it, name).apply { isDaemon = true } }
    }

    fun addHandler(block: () -> Unit) {
        executor.execute {
            try {
                block()
            } catch (t: Throwable) {
                ak.im.utils.Log.e("LogWorker", "handler failed", t)
            }
        }
    }
}
