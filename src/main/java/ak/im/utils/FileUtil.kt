/*
 * Provides the file helpers the app shares: paths for language-pack string files, the cache
 * folder, writing a stream to a file, deleting and checking paths, and showing byte counts. The
 * three language paths differ only in their ending; each sits in a folder per language code under
 * the files folder and is named by the big version.
 */
package ak.im.utils

import ak.im.AkeyChatService
import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

object FileUtil {
    /** Endings of a language's base, OEM and diff string files. */
    const val NORMAL_STRINGS_XML = "_strings.xml"
    const val OEM_STRINGS_XML = "_strings_oem.xml"
    const val DIFF_STRINGS_XML = "_strings_diff.xml"

    /**
     * Compares only the language, so every Chinese region and script counts as Chinese.
     */
    fun currentLanguageIsChinese(context: Context): Boolean =
        LocaleManager.getInstance(context).currentLocale.language == "zh"

    /** The app's cache folder, ending with a slash. */
    fun getGlobalCachePath(): String = AkeyChatService.get().cacheDir.absolutePath + "/"

    /** The last segment of a URL's path. */
    fun getFileName(url: String): String = url.substringBefore('?').substringAfterLast('/')

    /** files/<language tag>/<big version> plus the file's ending. */
    fun getLangResourceFilePathN(lngCode: String, context: Context, bigVersion: String): String =
        langFile(lngCode, context, bigVersion, NORMAL_STRINGS_XML)

    fun getLangResourceFilePathO(lngCode: String, context: Context, bigVersion: String): String =
        langFile(lngCode, context, bigVersion, OEM_STRINGS_XML)

    fun getLangResourceFilePathD(lngCode: String, context: Context, bigVersion: String): String =
        langFile(lngCode, context, bigVersion, DIFF_STRINGS_XML)

    /**
     * For example, lngCode "en" and bigVersion "5" give files/en/5_strings.xml, 5_strings_oem.xml
     * or 5_strings_diff.xml.
     */
    private fun langFile(lngCode: String, context: Context, bigVersion: String, ending: String): String =
        File(File(context.filesDir, lngCode), bigVersion + ending).absolutePath

    /** Copies the stream into the file, after what it holds when append is true. */
    fun write(file: File, input: InputStream, append: Boolean) {
        // Creates any missing folders first, so a file in a new language or download folder can be
        // written.
        file.parentFile?.mkdirs()
        // Both streams close when the copy ends or fails, and with append false the file is
        // emptied first.
        input.use { FileOutputStream(file, append).use { out -> it.copyTo(out) } }
    }

    fun deleteFile(path: String) {
        File(path).delete()
    }

    /** True when the path names a file that exists. */
    fun checkPathValid(path: String?): Boolean = !path.isNullOrEmpty() && File(path).isFile

    /** A byte count in the largest unit that keeps it at 1 or more, e.g. 1.50MB. */
    fun longSizeToStr(size: Long): String {
        val units = listOf("B", "KB", "MB", "GB", "TB")
        var value = size.toDouble()
        var unit = 0
        // Divides by 1024 while the value is at least 1024, stopping at TB: 1572864 becomes 1.5
        // and is shown as 1.50MB, while 1023 stays 1023B.
        while (value >= 1024 && unit < units.size - 1) {
            value /= 1024
            unit++
        }
        // Byte counts print as whole numbers, so a negative size shows as is, e.g. -5B; other
        // units get two decimals and a dot in every locale.
        return if (unit == 0) "${size}B" else String.format(java.util.Locale.ROOT, "%.2f%s", value, units[unit])
    }
}
