/*
 * Checks what Log writes to log/app.log under the app's files directory. The written helper
 * flushes LogBufferManager before reading that file, so lines still buffered are included. One
 * test checks that lines below the level are dropped; the other checks that JSON and XML are
 * pretty-printed under their tag.
 */
package ak.im.utils

import ak.im.sdk.manager.LogBufferManager
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LogTest {
    private fun written(): String {
        LogBufferManager.getInstance().flush()
        return File(RuntimeEnvironment.getApplication().filesDir, "log/app.log").readText()
    }

    @After
    fun restoreLevel() {
        // Puts the level back to 6 so a level set by one test does not carry into the next.
        Log.setLogLevel(6)
    }

    @Test
    fun linesBelowTheLevelAreDropped() {
        // At level 3 the debug line is dropped while info and error are kept, and the error's
        // throwable text follows the message directly.
        Log.setLogLevel(3)
        Log.d("LogTest", "debug line")
        Log.i("LogTest", "info line")
        Log.e("LogTest", "error line", IllegalStateException("boom"))
        Log.setLogLevel(6)
        // A verbose line tagged BNL1 is still written at level 6.
        Log.v("BNL1", "bn line")
        val text = written()
        assertFalse(text.contains("debug line"))
        assertTrue(text.contains("/LogTest: info line"))
        assertTrue(text.contains("E-"))
        assertTrue(text.contains("error linejava.lang.IllegalStateException: boom"))
        assertTrue(text.contains("/BNL1: bn line"))
    }

    @Test
    fun jsonAndXmlAreIndentedUnderTheirTag() {
        Log.json("Json", "{\"a\":{\"b\":1}}")
        Log.xml("Xml", "<a><b>1</b></a>")
        // Invalid JSON is logged under the FormatLogger tag as Invalid Json, even with a null tag.
        Log.json(null, "not json")
        val text = written()
        // JSON is indented two spaces per level, and each nested XML element starts on its own
        // line, indented two spaces.
        assertTrue(text.contains("/Json: {\n  \"a\": {\n    \"b\": 1\n  }\n}"))
        assertTrue(text.contains("/Xml: ") && text.contains("\n  <b>1</b>"))
        assertTrue(text.contains("/FormatLogger: Invalid Json: not json"))
    }
}
