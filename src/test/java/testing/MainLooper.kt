/*
 * Test helper that waits for asynchronous work whose results are posted to the main looper.
 */
package testing

import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Runs the main looper's work until done() holds, for 20 s at most; the test fails without it. */
fun awaitOnMainLooper(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (!done() && System.currentTimeMillis() < deadline) {
        // The sleep gives background threads time to run, and idle then runs what they posted.
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
    assertTrue("timed out", done())
}
