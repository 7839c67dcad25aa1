/*
 * Checks ServerResources, which loads the server's string files for a locale and version: base
 * (N), OEM (O) and diff (D), with OEM and diff entries winning over base ones. Once installed as
 * AKApplication.languageResources, it lets ResourceUtils.getString answer from those files. For
 * names the files lack, getString falls back to the app's own strings.
 */
package app.util

import ak.application.AKApplication
import ak.im.R
import ak.im.utils.FileUtil
import ak.im.utils.ResourceUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ServerResourcesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val version = "1.0.0"
    private val france = Locale.forLanguageTag("fr-FR")

    /**
     * Writes a minimal resources XML with one string element per pair; values go in unescaped, so
     * callers pass XML-escaped text.
     */
    private fun write(path: String, vararg strings: Pair<String, String>) {
        File(path).apply { parentFile!!.mkdirs() }.writeText(
            "<resources>" + strings.joinToString("") { "<string name=\"${it.first}\">${it.second}</string>" } + "</resources>")
    }

    @Test
    fun serverStringsMergeBaseOemAndDiffAndServeTheApp() {
        write(FileUtil.getLangResourceFilePathN("fr-FR", app, version), "cancel" to "Annuler", "confirm" to "Oui", "know" to "Vu")
        write(FileUtil.getLangResourceFilePathO("fr-FR", app, version), "confirm" to "Oui OEM")
        // The file holds a backslash-n and doubly escaped brackets; XML parsing leaves \n and
        // &lt;ok&gt;, which come out as a newline and <ok>.
        write(FileUtil.getLangResourceFilePathD("fr-FR", app, version), "know" to "Vu\\n&amp;lt;ok&amp;gt;")
        val resources = ServerResources(app.resources, app)
        resources.init(france, version)

        assertEquals("Annuler", resources.getServerString(R.string.cancel))
        assertEquals("Oui OEM", resources.getServerString("confirm"))
        assertEquals("Vu\n<ok>", resources.getServerString("know"))
        // app_name is in none of the files, so the answer here is null, and ResourceUtils below
        // falls back to the app's own string.
        assertNull(resources.getServerString(R.string.app_name))
        AKApplication.languageResources = resources
        assertEquals("Annuler", ResourceUtils.getString(app, R.string.cancel))
        assertEquals(app.getString(R.string.app_name), ResourceUtils.getString(app, R.string.app_name))
    }

    @Test
    fun withoutAFileNoStringIsServed() {
        val resources = ServerResources(app.resources, app)
        // No German file exists, so nothing is served.
        resources.init(Locale.GERMANY, version)
        assertNull(resources.getServerString("cancel"))
    }

    @Test
    fun anotherRegionUsesTheLanguageFolderAndReInitReloadsAChangedFile() {
        // fr-CA reads from the plain fr folder, with the file name used here.
        val file = File(app.filesDir, "fr/any_${version}_strings.xml")
        write(file.path, "cancel" to "Annuler")
        val resources = ServerResources(app.resources, app)
        resources.init(Locale.CANADA_FRENCH, version)
        assertEquals("Annuler", resources.getServerString("cancel"))

        write(file.path, "cancel" to "Annuler encore")
        resources.reInit(Locale.CANADA_FRENCH)
        assertEquals("Annuler encore", resources.getServerString("cancel"))

        // Another language and back again: each switch loads its own file, even one of the same
        // size saved in the same second.
        val other = File(FileUtil.getLangResourceFilePathN("fr-FR", app, version))
        write(other.path, "cancel" to "Annuler France")
        // "Annuler France" and "Annuler encore" are both 14 characters, so the two files match in
        // size and, after this line, in time.
        other.setLastModified(file.lastModified())
        resources.reInit(france)
        assertEquals("Annuler France", resources.getServerString("cancel"))
        resources.reInit(Locale.CANADA_FRENCH)
        assertEquals("Annuler encore", resources.getServerString("cancel"))

        // The diff file sits beside the base one, with DIFF_STRINGS_XML in its name; reInitDiff
        // adds its entries and keeps the base ones.
        write(file.path.replace(FileUtil.NORMAL_STRINGS_XML, FileUtil.DIFF_STRINGS_XML), "confirm" to "Oui")
        resources.reInitDiff(Locale.CANADA_FRENCH)
        assertEquals("Oui", resources.getServerString("confirm"))
        assertEquals("Annuler encore", resources.getServerString("cancel"))
    }
}
