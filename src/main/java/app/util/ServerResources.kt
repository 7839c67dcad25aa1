/*
 * Supplies strings read from language XML files on disk, on top of normal app Resources whose
 * assets, display metrics and configuration it copies. init and reInit resolve a file from a
 * language tag and version, parse the main file, then the OEM and diff files found by swapping the
 * file suffix, and merge them in that order, so a key in a later file overrides an earlier one.
 * reInit skips the work when the resolved file is missing or unchanged since the last load, while
 * reInitDiff only merges the diff file into the current map. Lookups return null until some file
 * has parsed.
 */
package app.util

import ak.im.sdk.manager.AppConfigManager
import ak.im.utils.AkeyChatUtils
import ak.im.utils.FileUtil
import ak.im.utils.Log
import android.content.Context
import android.content.res.Resources
import androidx.annotation.StringRes
import androidx.core.os.ConfigurationCompat
import com.alibaba.fastjson.JSON
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.io.StringReader
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import org.apache.commons.lang3.StringEscapeUtils
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

class ServerResources(
    baseResources: Resources,
    val context: Context
) : Resources(baseResources.assets, baseResources.displayMetrics, baseResources.configuration) {
    /**
     * Keys are the strings' name attributes. Null until a file parses; init clears it first,
     * reInit replaces or merges into it, reInitDiff only merges.
     */
    var serverStrings: ConcurrentHashMap<String, String>? = null
    var currentFilePath:String=""
        set(value) {
            field = value
            // Stamped at assignment, so the stamp describes the file as it was when loaded; a
            // missing file stamps as 0 to 0.
            currentFileStamp = stamp(File(value))
        }
    // Modification time and size of the file at currentFilePath when it was set, as it was loaded.
    private var currentFileStamp: Pair<Long, Long>? = null
    private fun stamp(file: File) = file.lastModified() to file.length()

    fun getServerString(@StringRes id: Int): String? {
        // The key is the resource's entry name, so R.string.title looks up "title"; an unknown id
        // makes getResourceEntryName throw NotFoundException.
        return serverStrings?.get(getResourceEntryName(id))
    }

    fun getServerString(key: String): String? {
        return serverStrings?.get(key)
    }

    /**
     * 初始化服务器字符串资源
     */
    fun init(locale: Locale?,version:String) {
        // Cleared first, so if none of the main, OEM or diff files parse, lookups return null
        // rather than strings from an earlier language.
        serverStrings = null

        // Falls back to the first system locale, then to an empty tag; underscores become hyphens
        // so resolveLangFile can split the tag on "-".
        val lanTag = if (locale != null) locale.toLanguageTag() else {
            ConfigurationCompat.getLocales(getSystem().configuration)[0]?.toLanguageTag() ?: ""
        }.replace("_","-")

        val langFile = FileUtil.getLangResourceFilePathN(lanTag, context,version)
        // resolveLangFile keeps langFile when it exists, else may pick a zh-Hans or zh-Hant path
        // or a versioned file in the language's folder.
        val file = resolveLangFile(version,lanTag, context, langFile)

       Log.i("ServerResources", "qzyNewLan lanTag is $lanTag,file:$file,version:$version")

        // Recorded even when parsing fails, with the file's stamp; reInit compares the path,
        // modification time and size of a newly resolved file against them.
        currentFilePath = file


         val stringsMap = parseStringsXmlFromAssets(file)
        // A parse failure returns null, which leaves serverStrings null at this point.
        if (stringsMap != null) {
            serverStrings = ConcurrentHashMap()
            serverStrings!!.putAll(stringsMap)
        }

        //增加增量文件
        val oemMap = parseStringsXmlFromAssets(file.replace(FileUtil.NORMAL_STRINGS_XML,FileUtil.OEM_STRINGS_XML ))
        // The OEM path is the main path with its suffix swapped; if the path lacks
        // NORMAL_STRINGS_XML, replace leaves it unchanged and the main file is parsed again. Its
        // keys override the main file's.
        if (oemMap != null) {
            if (serverStrings == null) {
                serverStrings = ConcurrentHashMap()
            }
            serverStrings!!.putAll(oemMap)
        }
        val diffMap = parseStringsXmlFromAssets(file.replace(FileUtil.NORMAL_STRINGS_XML,FileUtil.DIFF_STRINGS_XML))
        // Merged last, so diff entries win over both main and OEM values for the same key.
        if (diffMap != null) {
            Log.debug("ServerResources", "diff:${JSON.toJSONString(diffMap)}")
            if (serverStrings == null) {
                serverStrings = ConcurrentHashMap()
            }
            serverStrings!!.putAll(diffMap)
        }
    }

    /**
     * 解析XML文件（来自字符串）
     */
    fun parseStringsXml(xml: String): Map<String, String> {
        // One entry per string element with a name attribute; a repeated name keeps the last
        // value, and elements without the attribute are skipped.
        val map = mutableMapOf<String, String>()
        val factory = XmlPullParserFactory.newInstance()
        factory.isNamespaceAware = true
        val parser = factory.newPullParser()

        parser.setInput(StringReader(xml))

        var eventType = parser.eventType
        var currentName: String? = null

        while (eventType != XmlPullParser.END_DOCUMENT) {
            // Null on text events, so tagName matters only at start tags.
            val tagName = parser.name

            when (eventType) {
                XmlPullParser.START_TAG -> {
                    if ("string" == tagName) {
                        currentName = parser.getAttributeValue(null, "name")
                    }
                }

                XmlPullParser.TEXT -> {
                    if (currentName != null) {
                        // Java escapes are undone before HTML entities, so a literal \n becomes a
                        // newline and &amp; becomes &.
                        val textContent = parser.text

                        // 处理Java转义和HTML实体
                        val processedText = StringEscapeUtils.unescapeHtml4(
                            StringEscapeUtils.unescapeJava(textContent)
                        )

                        map[currentName] = processedText
                        // Cleared after the first text event, so only the text before any nested
                        // tag inside a string element is stored.
                        currentName = null
                    }
                }

                // An empty string has no text event, so its name is dropped at its end tag.
                XmlPullParser.END_TAG -> currentName = null
            }

            eventType = parser.next()
        }

        return map
    }

    /**
     * 解析XML文件（来自文件路径）
     */
    fun parseStringsXmlFromAssets(fileName: String): Map<String, String>? {
        Log.i("ServerResources", "parseStringsXmlFromAssets:$fileName")
        // Reads a filesystem path as UTF-8, not an APK asset; any failure, such as a missing file
        // or malformed XML, is logged and returns null, which callers treat as nothing to merge.
        return try {
          val xmlString = File(fileName).run {
              BufferedReader(InputStreamReader(FileInputStream(this), Charsets.UTF_8), DEFAULT_BUFFER_SIZE)
                  .use { it.readText() }
          }

            parseStringsXml(xmlString).apply {
                Log.i("ServerResources", "qzyNewLan parseStringsXmlFromAssets ${xmlString.length}****${this.size}")
            }
        } catch (e: Throwable) {
           e.printStackTrace()
            Log.i("ServerResources", "qzyNewLan parseStringsXmlFromAssets failed,file:$fileName,e:${e.message}")
            null
        }
    }
    /**
     * Uses the configured big version. Leaves the current strings unchanged when the resolved file
     * is missing, or when it is the last loaded file with the same modification time and size.
     */
    fun reInit(locale: Locale?){
        // Unlike init, the version comes from AppConfigManager rather than from the caller.
        val bigVersion = AppConfigManager.getInstance().bigVersion
        val lanTag = if (locale != null) locale.toLanguageTag() else {
            ConfigurationCompat.getLocales(getSystem().configuration)[0]?.toLanguageTag() ?: ""
        }.replace("_","-")

        val langFile = FileUtil.getLangResourceFilePathN(lanTag, context,bigVersion)
        val file = resolveLangFile(bigVersion,lanTag, context, langFile)

        Log.i("ServerResources", "reInit qzyNewLan lanTag is $lanTag,file:$file,currentFilePath:$currentFilePath")
        try {
            val readFile = File(file)
            //文件不存在,不支持该语言，放弃
            if (!readFile.exists()) {
                return
            }
            val oldLan = File(currentFilePath)
            //存在旧的语言文件，如果修改时间或者大小不一致，则进行重新加载语言
            if (oldLan.exists()){
                // Skips only when the path matches and the stamp from the last load still equals
                // the file's current modification time and size; a changed file or a deleted old
                // file leads to a reload.
                if(file == currentFilePath && currentFileStamp == stamp(readFile)){
                    return
                }
            }
        }catch (t:Throwable){
            // Any exception while checking leaves the current strings, path and stamp untouched.
            AkeyChatUtils.logException(t)
            return
        }


        // Path and stamp are set before parsing, so a file that fails to parse is not retried
        // until it changes or another path is resolved.
        currentFilePath = file
        // All three files are parsed before serverStrings is touched.
        val stringsMap = parseStringsXmlFromAssets(file)
        val oemMap = parseStringsXmlFromAssets(file.replace(FileUtil.NORMAL_STRINGS_XML,FileUtil.OEM_STRINGS_XML ))
        val diffMap = parseStringsXmlFromAssets(file.replace(FileUtil.NORMAL_STRINGS_XML,FileUtil.DIFF_STRINGS_XML))

        // The map is replaced only when the main file parses; otherwise OEM and diff entries are
        // merged into the map already loaded.
        if (stringsMap != null) {
            serverStrings = ConcurrentHashMap()
            serverStrings!!.putAll(stringsMap)
        }
        if (oemMap != null) {
            if (serverStrings == null) {
                serverStrings = ConcurrentHashMap()
            }
            serverStrings!!.putAll(oemMap)
        }
        if (diffMap != null) {
            if (serverStrings == null) {
                serverStrings = ConcurrentHashMap()
            }
            serverStrings!!.putAll(diffMap)
        }
    }

    /**
     * Merges only the diff file onto the current strings without clearing them, and leaves
     * currentFilePath and its stamp unchanged, so a later reInit still compares against the last
     * full load.
     */
    fun reInitDiff(locale: Locale?){
        val bigVersion = AppConfigManager.getInstance().bigVersion
        val lanTag = if (locale != null) locale.toLanguageTag() else {
            ConfigurationCompat.getLocales(getSystem().configuration)[0]?.toLanguageTag() ?: ""
        }.replace("_","-")

        // Starts from getLangResourceFilePathD rather than the N variant used by init and reInit.
        val oldLangFile = FileUtil.getLangResourceFilePathD(lanTag, context,bigVersion)
        val file =  resolveLangFile(bigVersion,lanTag, context, oldLangFile)
            .run {
                // The suffix swap runs on the path that resolveLangFile returned, not on the one
                // passed in.
                replace(FileUtil.NORMAL_STRINGS_XML,FileUtil.DIFF_STRINGS_XML)
            }

        Log.i("ServerResources", "reInit qzyNewLan lanTag is $lanTag,file:$file,currentFilePath:$currentFilePath")

        val diffMap = parseStringsXmlFromAssets(file)

        if (diffMap != null) {
            Log.debug("ServerResources", "diff:${JSON.toJSONString(diffMap)}")
            if (serverStrings == null) {
                serverStrings = ConcurrentHashMap()
            }
            serverStrings!!.putAll(diffMap)
        }
    }

    // 按语言标签查找实际使用的语言文件路径
    private fun resolveLangFile(bigVersion:String,lanTag: String, context: Context, oldLangFile: String,suffix:String = FileUtil.NORMAL_STRINGS_XML): String {
        // Tags without a hyphen, such as "en" or an empty tag, return oldLangFile unchanged.
        if (lanTag.contains("-")) {
            val langs = lanTag.split("-")
            val language = langs[0]
            // An existing oldLangFile always wins over the fallbacks below.
            if (File(oldLangFile).exists()) {
                return File(oldLangFile).absolutePath
            }
            return if ("zh" == language) {
                // "zh-CN", "zh-Hans-CN" and "zh-" choose zh-Hans; "zh-TW" or "zh-Hant-HK" choose
                // zh-Hant. The returned path is not checked for existence.
                if (langs[1].isEmpty() || "CN" == langs[1] || "Hans" == langs[1]) {
                    FileUtil.getLangResourceFilePathN("zh-Hans", context,bigVersion)
                } else {
                    FileUtil.getLangResourceFilePathN("zh-Hant", context,bigVersion)
                }
            } else {
                val fileDir = File(context.filesDir, language)
                if (fileDir.exists() && fileDir.isDirectory) {
                    // Looks in filesDir/<language> for a name ending with suffix and containing
                    // bigVersion; with several matches the first from listFiles is taken, and File
                    // gives no order for that list.
                    val fileFilter = fileDir.listFiles { file, name ->
                        name.endsWith(suffix) && name.contains(bigVersion)
                    }
                    if (!fileFilter.isNullOrEmpty()) {
                        return fileFilter[0].absolutePath
                    }
                }
                // Falls back to oldLangFile even when it is missing; reInit then stops at its
                // existence check.
                oldLangFile
            }
        }
        return oldLangFile
    }
}
