/*
 * Collects client telemetry and sends it to Aliyun Log Service through LogProducerClient
 * instances, and also keeps in-memory timing checkpoints and per-URL download/upload error trails.
 * A log call stamps the common fields through fillLogContent on the calling thread, then hands
 * sending to a LogWorker. On that worker, ensureLogClient loads or fetches temporary credentials,
 * picks an endpoint and caches one client per project, store and endpoint. sendOrQueueLog queues
 * logs while no client exists. An unauthorized send result makes resetAccess drop credentials,
 * clients and queued logs, so the next send starts over. Checkpoint points are only timed after
 * initCheckAction has registered their action, and endCheckAction removes it.
 */
package ak.im.uitls

import ak.application.AKApplication
import ak.im.AkeyChatService
import ak.db.KeyValueDb
import ak.im.module.AKCDiscoverGlobal
import ak.im.module.AKCDiscoverInstance
import ak.im.sdk.manager.AKCDiscoverManager
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.MessageManager
import ak.im.sdk.manager.UserManager
import ak.im.utils.FileUtil
import ak.im.utils.TimeUtils
import ak.im.utils.LegacyUploadHandler
import ak.worker.LogWorker

import android.annotation.SuppressLint
import android.os.SystemClock
import android.text.TextUtils

import app.util.CheckPointAction
import app.util.CheckPointRecord
import app.util.RemoteConfig

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.aliyun.sls.android.producer.Log
import com.aliyun.sls.android.producer.LogProducerClient
import com.aliyun.sls.android.producer.LogProducerConfig
import com.aliyun.sls.android.producer.LogProducerResult
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import crypto.Md5Utils

import java.io.File
import java.util.Locale

import org.jetbrains.anko.doAsync

/**
 * Singleton, so the init block below runs once, on first access, and the worker is initialized
 * before any log is queued.
 */
object AKCCheckPoint {

    /**
     * Integer codes that callers pass as the topic of a log; fillLogContent turns each code into
     * the short "topic" string the server sees. No entry uses the value 12.
     */
    enum class AKCSLSLogTopic(val value:Int) {
        AKCSLSLogTopic_IDPARSENODE(1),
        AKCSLSLogTopic_ACCESSNODE(2),
        AKCSLSLogTopic_DALY(3),
        AKCSLSLogTopic_LOGIN(4),
        AKCSLSLogTopic_MSGSEND(5),
        AKCSLSLogTopic_APPERROR(6),
        AKCSLSLogTopic_ASM(7),
        AKCSLSLogTopic_APP_ACTION(8),
        AKCSLSLogTopic_MANUALIDPARSEDURATION(9),
        AKCSLSLogTopic_VOIP_PUSH(10),
        AKCSLSLogTopic_VOIP_EVENT(11),
        AKCSLSLogTopic_FRIENDSHIP(13),
        AKCSLSLogTopic_NOTIFY_SETTING(14),
        AKCSLSLogTopic_LOGIN_TYPE(15),
        AKCSLSLogTopic_AI_ASK(16),
        AKCSLSLogTopic_FEEDBACK(17),
        AKCSLSLogTopic_FEEDBACK_AVG(18),
        AKCSLSLogTopic_IMG_RECOGNITION(19),
        AKCSLSLogTopic_INTERCEPT_BOT_MSG(20),
        AKCSLSLogTopic_Regulation_Mark(21),
        AKCSLSLogTopic_Regulation_Report(22),
        AKCSLSLogTopic_Regulation_Report_Link(23),
        AKCSLSLogTopic_Text_RECOGNITION(24),
        AKCSLSLogTopic_SYSTEMALERT(25),
        AKCSLSLogTopic_METRIC(26),
        AKCSLSLogTopic_CLOUD_E(27),
        AKCSLSLogTopic_TRANSLATE(28),
        AKCSLSLogTopic_SESSION_FOLDER(29),
        AKCSLSLogTopic_ID_NODE_CDN(30),
        AKCSLSLogTopic_ID_RESULT_CDN(31),
        AKCSLSLogTopic_METRIC_FILE_UPLOAD(32),
        AKCSLSLogTopic_METRIC_COMPRESS(33),
        AKCSLSLogTopic_METRIC_FILE_DOWNLOAD(34),
        AKCSLSLogTopic_METRIC_LOG_ERROR(35),
        AKCSLSLogTopic_CAPTCHA(36),
        AKCSLSLogTopic_MAIN_DEVICE_PROFILE(37)
    }

    /**
     * Codes sent as the "t" field by reportException under the APPERROR topic.
     */
    enum class AKCReportException(val value:Int) {
        AKCReportExceptionAlwayscrash(3000),
        AKCReportExceptionDBError(3002),
        AKCReportExceptionDBWarnning(3003),
        AKCReportExceptionIQ(3009),
        AKCReportExceptionCloudFS(3010),
        AKCReportExceptionKeyBundle(3011),
        AKCReportExceptionDecrypt(3012),
        AKCReportException_XMPPPING(3014),
        AKCReportException_PullMessageWarnning(3016),
        AKCReportException_PullMessageStatusWarnning(3017),
        AKCReportException_ClearUnread(3018),
        AKCReportException_PullAttentionMessageWarnning(3019),
        AKCReportException_PullTopMessageWarnning(3020),
        AKCReportException_StorageWarnning(3021),
        AKCReportException_SYNCERROR(3022),
        AKCReportException_CHECK_DECRYPT(3023)
    }

    /**
     * Full form: drops everything when RemoteConfig.canSLSLog() is false, builds the Log
     * synchronously, and sends it later on the worker thread, so callers never block on the
     * network.
     */
    @JvmStatic
    fun aliyunLog2(info: Map<String, String>, topic: Int, store: String, pj: String) {
        if (!RemoteConfig.canSLSLog()) return
        //需要根据指标进行筛选
        if (topic == AKCSLSLogTopic.AKCSLSLogTopic_METRIC.value) {
            val valueStr = info["tt"]
            var value = 0.0
            if (valueStr != null) {
                value = valueStr.toDouble()
            }
            // Accepts only values strictly between 0 and 30000. For example, "1500" passes, while
            // "30000", "0" and "-3" are logged as invalid and dropped.
            if (value >= 3000 * 10.0 || value <= 0) {
                ak.im.utils.Log.e("AliyunLog", "metric invalid ")
                return
            }
        }
        //默认值兼容
        val logstore = if (store.isNotEmpty()) store else "client-log-tracking"
        val project = if (pj.isNotEmpty()) pj else "mixin-client-log"
        // Common fields are filled first and the caller's entries are added after them.
        val aliyunlog = Log()
        fillLogContent(topic, aliyunlog)
        for ((key, value) in info.entries) {
            aliyunlog.putContent(key, value)
        }
        ak.im.utils.Log.debug("AliyunLog", "aliyunLog is " + topic + "---" + JSON.toJSONString(aliyunlog.content))
        // ensureLogClient may do a network request, so the send runs on the worker rather than on
        // the caller's thread.
        worker.addHandler {
            sendOrQueueLog(logstore, project, aliyunlog)
        }
    }

    /**
     * Read-only view of customInfo, which setCustomInfo fills.
     */
    val custominfo: Map<String, Map<String, String>>
        get() = customInfo

    @JvmStatic
    fun aliyunLog(info: Map<String, String>, topic: Int) {
        // Forwards to the two-argument overload, which uses the default project and store.
        aliyunLog2(info, topic)
    }

    @JvmStatic
    fun aliyunLog2(info: Map<String, String>, topic: Int) {
        aliyunLog2(info, topic, "client-log-tracking", "mixin-client-log")
    }

    @JvmStatic
    fun aliyunLogCloud(info: HashMap<String,String>, topic:Int) {
        // Adds "t" as a numeric code for the configured cloud file store: aliyun 0, qiniu 1,
        // seaweedfs 2, aws 3, anything else -1. When there is no server, no "t" is added. The
        // caller's map is modified in place.
        val server =  AppConfigManager.instance.getServer()
        if (null != server) {
            info["t"] = if ("aliyun" == server.cloudFS) "0" else if ("qiniu" == server.cloudFS) "1"
            else if ("seaweedfs" == server.cloudFS) "2"
            else if ("aws" == server.cloudFS) "3"
            else "-1"
        }
        aliyunLog2(info,topic)
    }

    @JvmStatic
    fun aliyunSLSDebug() {
        // Sends one fixed entry to the "surveillance-log" store, which exercises the full client
        // and credential path for that store.
        aliyunLog2(hashMapOf("tex" to "debug"), AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_Regulation_Mark.value, "surveillance-log", "mixin-client-log")
    }

    @JvmStatic
    @Synchronized
    fun actionPointEnd(actionName: String, pointName: String) {
        // Unknown actions are ignored; an action only exists between initCheckAction and
        // endCheckAction.
        if (!actions.containsKey(actionName)) return
        val action = actions[actionName]
        if (null != action) {
            for (record in action.points) {
                if (record.name == pointName) {
                    // ps holds start/end times in pairs, so an odd size means a start with no end
                    // yet. For example, [100] becomes [100, 250]. A second end on [100, 250] has
                    // an even size and is ignored, as is an end with no start.
                    if (record.ps.isNotEmpty() && record.ps.size % 2 == 1) {
                        record.ps.add(AKCCheckPoint.systemUptime())
                    }
                    // Only the first record with that name is closed.
                    break
                }
            }
        }
    }

    @JvmStatic
    @Synchronized
    fun actionPointStart(actionName: String, pointName: String) {
        if (!actions.containsKey(actionName)) return
        val action = actions[actionName]
        if (null != action) {
            var found = false
            // Unlike actionPointEnd, this loop adds the start time to every record with the name,
            // not just the first.
            for (record in action.points) {
                if (record.name == pointName) {
                    found = true
                    record.ps.add(AKCCheckPoint.systemUptime())
                }
            }
            // For a new point name, a CheckPointRecord is appended instead, and no time is added
            // to ps here.
            if (!found) {
                action.points.add(CheckPointRecord(pointName))
            }
        }
    }

    @JvmStatic
    fun debug() {
        // Starts a "DEBUG" action with one point "D". debugDelay closes both after 15 seconds on a
        // background thread.
        initCheckAction("DEBUG")
        actionPointStart("DEBUG", "D")
        doAsync {
            debugDelay()
        }
    }

    @JvmStatic
    fun logErrorForDownload(url: String, currentUrl: String, info: Any) {
        if (url.isEmpty() || currentUrl.isEmpty()) {
            return
        }
        // The error map key is the first value from getKeyByUrl, or the raw URL when that is
        // empty. This matches the key logErrorForDownloadAction uses.
        val key = AppConfigManager.instance.getKeyByUrl(url)
        val keyMain = if (!TextUtils.isEmpty(key.first)) key.first!! else url
        // Errors are only recorded while logErrorForDownloadAction(url, true) has an entry open
        // for this key; otherwise the call does nothing.
        val errorInfo = AKApplication.getErrorMap().get(keyMain)
        if (null != errorInfo) {
            if (info is JSONObject) {
                // Each entry is keyed by "time:" plus the current time, so two errors in the same
                // time unit share a key and the later one replaces the earlier.
                errorInfo["time:" + TimeUtils.getRightTime()] = "url:" + currentUrl + "，response:" + info.toJSONString()
            } else {
                errorInfo["time:" + TimeUtils.getRightTime()] = "url:" + currentUrl + "，error:" + info
            }
        }
    }

    @JvmStatic
    fun logErrorForDownloadAction(url: String, isStart: Boolean): JSONObject? {
        val info = AppConfigManager.instance.getKeyByUrl(url)
        val keyMain = info.first
        val key: String = if (keyMain.isNullOrEmpty()) url else keyMain

        // A start reuses an open entry, so repeated starts for the same URL keep adding to one
        // error trail instead of resetting it.
        if (isStart) {
            val errInfo = JSONObject()
            val retInfo = AKApplication.getErrorMap().get(key)
            if (null != retInfo) {
                return retInfo
            }
            AKApplication.getErrorMap().put(key, errInfo)
            return errInfo
        } else {
            // The entry is removed under the same key the start stored it under.
            AKApplication.getErrorMap().remove(key)
        }
        return null
    }

    @JvmStatic
    fun logErrorForUpload(map: HashMap<String,String>, key: String) {
        // When the legacy handler deals with this key, the error trail is discarded and no cloud
        // error log is sent.
        if (LegacyUploadHandler.handleLegacyFinal(key,map)) {
            AKApplication.getErrorMap().remove(key)
            return
        }

        val errorInfo = AKApplication.getErrorMap().get(key)
        if (null != errorInfo) {
            // Attaches all errors collected for this key as JSON in "msg". The entry is then
            // removed, so each trail is reported at most once.
            map["msg"] = errorInfo.toJSONString()
        }
        AKApplication.getErrorMap().remove(key)
        aliyunLogCloud(map,AKCSLSLogTopic.AKCSLSLogTopic_CLOUD_E.value)
    }

    val actions: MutableMap<String, CheckPointAction> = LinkedHashMap()

    /**
     * Extra key/value data per action name, kept until replaced; endCheckAction does not remove
     * it.
     */
    private val customInfo: MutableMap<String, Map<String, String>> = LinkedHashMap()

    @JvmStatic
    @Synchronized
    fun endCheckAction(actionName: String): CheckPointAction? {
        // Returns null for unknown actions and for actions that exist but are not valid. Either
        // way the entry is removed at the end.
        if (!actions.containsKey(actionName)) return null
        val action = actions[actionName]
        var check: CheckPointAction? = null
        if (null != action) {
            ak.im.utils.Log.d("CHECKPOINT", "END:" + action)
            if (action.isValid) {
                check = action
                // A 6000 ms action logs both lines below, while a 700 ms action logs only the 500
                // ms line.
                val duration: Long = action.total1()
                if (duration >= 5000) ak.im.utils.Log.d("CHECKPOINT", action.name + "," + duration + " ms > 5000ms")
                if (duration >= 500) ak.im.utils.Log.d("CHECKPOINT", action.name + "," + duration + " ms > 500ms")
                if ("CHECKPOINT_LOGIN" == action.name) {
                    // After a login action the storage scan runs in the background, so walking
                    // folders does not hold the lock or the caller.
                    action.doAsync {
                        checkStorageSizes()
                    }
                }
            }
        }
        actions.remove(actionName)
        return check
    }

    @JvmStatic
    fun endCheckActionSinglePoint(actionName: String): CheckPointAction? {
        // Closes the point named after the action, which initCheckActionSinglePoint opened, before
        // ending the action.
        actionPointEnd(actionName, actionName)
        return endCheckAction(actionName)
    }

    @JvmStatic
    @Synchronized
    fun getCustomInfo(actionName: String): Map<String, String>? {
        return customInfo[actionName]
    }

    @JvmStatic
    @Synchronized
    fun initCheckAction(actionName: String) {
        // Replaces any open action with the same name, and its recorded points are lost.
        actions[actionName] = CheckPointAction(actionName)
    }

    @JvmStatic
    fun initCheckActionSinglePoint(actionName: String) {
        initCheckAction(actionName)
        // Pair with endCheckActionSinglePoint, which closes the point of the same name.
        actionPointStart(actionName, actionName)
    }

    @JvmStatic
    @Synchronized
    fun isChecking(actionName: String): String? {
        if (!actions.containsKey(actionName)) return null
        // Null means no action with this name is open.
        return actions[actionName]?.id
    }

    private fun sendOrQueueLog(logstore: String, project: String, aliyunlog: Log) {
        var client: LogProducerClient? = null
        var clientKey = ""
        // ensureLogClient reads and replaces shared credential and client state, so it runs under
        // the hadInit lock.
        synchronized(hadInit) {
            clientKey = ensureLogClient(logstore, project)
            ak.im.utils.Log.debug("AliyunLog", "client is $clientKey")
        }
        if (clients.containsKey(clientKey)) {
            client = clients[clientKey]
            if (null != client) {
                // Logs queued while no client existed are added before the current one, so they
                // leave in the order they were made.
                if (aliyunLogs.isNotEmpty()) {
                    for (lo in aliyunLogs) {
                        val result = client.addLog(lo)
                        ak.im.utils.Log.d("AliyunLog", "LogProducerResult_1:" + result + ",topic:" + lo.content["topic"] as String)
                    }
                    aliyunLogs.clear()
                }
                val result = client.addLog(aliyunlog)
                ak.im.utils.Log.d("AliyunLog", "LogProducerResult_2:" + result + ",topic:" + aliyunlog.content["topic"] as String)
            }
        } else {
            ak.im.utils.Log.w("AliyunLog", "client not init,add to unupload")
            // Kept in memory until a later call finds a client; resetAccess clears this queue.
            aliyunLogs.add(aliyunlog)
        }
    }

    private fun debugDelay() {
        // Blocks the calling thread for 15 seconds; debug runs it through doAsync for that reason.
        Thread.sleep(15 * 1000)
        actionPointEnd("DEBUG", "D")
        endCheckAction("DEBUG")
    }

    private fun checkStorageSizes() {
        // Scans the app's private data folder, the parent of filesDir. Each top-level entry is
        // measured, and for "cache" and "files" each subfolder is measured as well.
        val parentFile = AkeyChatService.get().filesDir.parentFile
        val listFiles: Array<File> = parentFile!!.listFiles()
        for (lf in listFiles) {
            checkFolderSize("Inner", lf)
            if (lf.isDirectory && (lf.name == "cache" || lf.name == "files")) {
                val listFiles2: Array<File> = lf.listFiles()
                for (lf2 in listFiles2) {
                    if (lf2.isDirectory) {
                        checkFolderSize("Inner " + lf2.parentFile.name + "/" + lf2.name, lf2)
                    }
                }
            }
        }
        // The external app folder is scanned the same way, going one level deeper into ".asim",
        // "cache" and "files".
        val ecd = AkeyChatService.get().externalCacheDir
        if (null != ecd) {
            val epf = ecd.parentFile
            for (ef in epf.listFiles()) {
                checkFolderSize("External", ef)
                if (ef.isDirectory && (ef.name == ".asim" || ef.name == "cache" || ef.name == "files")) {
                    val e2listFiles: Array<File> = ef.listFiles()
                    for (e2f in e2listFiles) {
                        if (e2f.isDirectory) {
                            checkFolderSize("External " + e2f.parentFile.name + "/" + e2f.name, e2f)
                        }
                    }
                }
            }
        }
    }

    private fun checkFolderSize(type: String, f1: File) {
        val size: Long
        if (f1.isDirectory) {
            size = MessageManager.calculateFolderSize(f1.path, null)
        } else {
            size = f1.length()
        }
        // The limit is 10 GiB, or 10,737,418,240 bytes. Long literals are needed because 10 * 1024
        // * 1024 * 1024 does not fit in an Int. Each entry over the limit is reported once per
        // scan.
        if (size > 10L * 1024L * 1024L * 1024L) {
            reportException(AKCReportException.AKCReportException_StorageWarnning.value, f1.path + "|" + FileUtil.longSizeToStr(size) + " > " + FileUtil.longSizeToStr(10L * 1024L * 1024L * 1024L))
        }
    }

    @JvmStatic
    @SuppressLint("CheckResult")
    fun reportException(t: Int, msg: String) {
        ak.im.utils.Log.d("AliyunLog", "upLoadException " + t + "," + msg)
        // Goes through the default project and store under the APPERROR topic, with the code as
        // "t".
        aliyunLog(mapOf("t" to t.toString(), "msg" to msg), AKCSLSLogTopic.AKCSLSLogTopic_APPERROR.value)
    }

    @JvmStatic
    @Synchronized
    fun setCustomInfo(info: Map<String, String>, actionName: String) {
        // Empty data or an empty action name is ignored, so an existing entry is never replaced by
        // an empty one.
        if (info.isEmpty() || actionName.isEmpty()) return
        customInfo[actionName] = info
    }

    fun systemUptime(): Long {
        // Time since boot in milliseconds, which does not jump when the wall clock is changed. The
        // wall clock is used only if this reads 0 or less.
        var time = SystemClock.uptimeMillis()
        if (time <= 0) {
            time = System.currentTimeMillis()
        }
        return time
    }

    /**
     * Key under which the credentials JSON is persisted in KeyValueDb, so they survive restarts.
     */
    val ALIYUNACCESSCACHEKEY = "ALIYUNACCESSCACHEKEY_1"
    /**
     * Current temporary credentials with their expiration and endpoints; an empty object means
     * none are loaded.
     */
    var aliyunAccess = JsonObject()
    /**
     * One client per "project|logstore|endpoint" key, built by ensureLogClient.
     */
    var clients: MutableMap<String, LogProducerClient> = LinkedHashMap()
    @SuppressLint("StaticFieldLeak")
    var aliyunLogs: MutableList<Log> = mutableListOf<Log>()
    /**
     * Used only as the monitor for ensureLogClient.
     */
    var hadInit = Object()

    val worker: LogWorker = LogWorker()
    init {
        worker.initilize("slslog", 1)
    }
    private fun resetAccess() {
        ak.im.utils.Log.e("AliyunLog","LOG_PRODUCER_SEND_UNAUTHORIZED,RESET ACCESS")
        // Clears the memory copy, the clients and the persisted copy, so the next send finds no
        // credentials and requests new ones (requestToken 2). Queued logs are discarded.
        aliyunAccess = JsonObject()
        clients.values.forEach { it.destroyLogProducer() }
        clients.clear()
        aliyunLogs.clear()
        KeyValueDb.KV().remove(ALIYUNACCESSCACHEKEY)
    }

    private fun ensureLogClient(logstore: String, project: String): String {
        // Credentials are loaded from storage only when memory holds none, for example after a
        // restart or after resetAccess.
        if (aliyunAccess.size() == 0) {
            val savedAccess = KeyValueDb.KV().getString(ALIYUNACCESSCACHEKEY, "")
            if (savedAccess.isNotEmpty()) {
                aliyunAccess = JsonParser.parseString(savedAccess).asJsonObject
            }
        }
        //是否需要请求accessKey 0-不需要 1-换key 2-首次启动
        var requestToken = 0
        if (aliyunAccess.size() > 0) {
            val expire: Long = aliyunAccess["expiration"].asLong
            // Refreshes ahead of time. For example, with expiration 1,000,000, current time
            // 990,000 and gap 20,000, 1,000,000 < 1,010,000, so a refresh is requested.
            if (expire < TimeUtils.getRightTime() + RemoteConfig.slsExpirationGap()) {
                requestToken = 1
            }
        } else {
            requestToken = 2
        }
        ak.im.utils.Log.d("AliyunLog", "requestToken:$requestToken")
        val clientKey: String
        var endpoint: String?
        var locationCode: String

        // The country and location default to "CN" unless the last discovered server instance
        // supplies non-empty values.
        val instance = AKCDiscoverInstance.queryDiscoverInstanceBy(AKCDiscoverManager.getInstance().lastServerSearchKey)
        var geo = "CN"
        locationCode = "CN"
        if (instance != null ) {
            if (instance.geo.isNotEmpty()) {
                geo = instance.geo
            }
            if (instance.location.isNotEmpty()) {
                locationCode = instance.location
            }
        }
        if (requestToken > 0) {
            val sls = "openapi/mixin/stsToken"
            var appsecret = ""
            // The configured server's app_secret is preferred, and the fixed value is used only
            // when it is missing or empty.
            if (AppConfigManager.instance.getServer()?.app_secret?.isNotEmpty() == true) {
                appsecret = AppConfigManager.instance.getServer()!!.app_secret
            }
            else {
                appsecret = "AsFT0sLwQXN4IEE82p+Q2OJBmS0qI+m9lOsZgKb3EoC7kRfyv366El8kGDpBLTmhPVBM2b3DRW2QybGUpnNQ9XBcIcOWbdMgu6P/0uRk/+Yq1znJ54/INsZOY1d9ChcJJM+lF+jMiOwZeATpjd3QP0j="
            }
            val secret = RemoteConfig.combineSecret(RemoteConfig.openapisecret(), appsecret)
            val time = TimeUtils.getRightTime().toString()
            // The request is signed with the MD5 of the combined secret followed by the timestamp,
            // and both the timestamp and the signature are sent as sign parameters.
            val sig = Md5Utils.MD5Encode(secret + time)
            val signParams: MutableList<Pair<String, String>> = ArrayList()
            signParams.add(Pair("timestamp", time))
            signParams.add(Pair("sign", sig))
            val bodyParams: MutableMap<String, String> = LinkedHashMap()
            bodyParams["product"] = "zenchat"
            bodyParams["countryCode"] = geo
            bodyParams["locationCode"] = locationCode
            val url = "https://" + RemoteConfig.ossNew() + "/"
            val callApi = AKCDiscoverGlobal.apiCall(url, sls, 0, "POST", bodyParams, true,5,signParams)
            if (callApi != null) {
                // The request runs on the current thread, which is the log worker when called from
                // sendOrQueueLog.
                val response = callApi.execute()
                if (response.code() != 200) {
                    ak.im.utils.Log.e("AliyunLog","clb/getStsToken err "+response.code());
                }
                else {
                    val resultstr: String? = if (response.body() != null) response.body()?.string() else null
                    if (null != resultstr) {
                        val result = JsonParser.parseString(resultstr).asJsonObject
                        // Credentials are replaced and persisted only when the body reports code
                        // 200. On any failure the previous credentials, possibly near expiry, stay
                        // in use.
                        if (result["code"].asInt == 200) {
                            aliyunAccess = result["data"].asJsonObject
                            KeyValueDb.KV().putString(ALIYUNACCESSCACHEKEY, Gson().toJson(aliyunAccess))
                        }
                        // only the field names are logged, the credentials stay out of the log
                        ak.im.utils.Log.i("AliyunLog", "getStsToken2:" + aliyunAccess.keySet())
                    }
                }
            }
            else {
                ak.im.utils.Log.i("AliyunLog", "clb/getStsToken call is null")
            }
        }

		endpoint = null;
        // CN uses "endpoint" and other regions use "globalEndpoint". For example, geo "US" with
        // only "endpoint" present still gets "endpoint" from the next fallback, and with neither
        // field the fixed default host is used.
        if (geo.equals("CN", ignoreCase = true)) {
            if (aliyunAccess.has("endpoint")) endpoint = aliyunAccess["endpoint"].asString
        } else {
            if (aliyunAccess.has("globalEndpoint")) endpoint = aliyunAccess["globalEndpoint"].asString
        }
        if (endpoint == null) {
            if (aliyunAccess.has("endpoint")) endpoint = aliyunAccess["endpoint"].asString
        }
        if (endpoint == null) {
            endpoint = "cn-shenzhen.log.aliyuncs.com"
        }
        // Includes the endpoint, so a change of region or credentials data yields a separate
        // client for the same project and store.
        clientKey = project + "|" + logstore + "|" + endpoint
        // A client is built when a token request happened or none exists for the key, and only if
        // all three credential fields are present. Otherwise the key is returned without a client
        // and the caller queues the log.
        if ((requestToken > 0 || !clients.containsKey(clientKey)) && aliyunAccess.size() > 0 && aliyunAccess.has("accessKeyId") && aliyunAccess.has("accessKeySecret") && aliyunAccess.has("securityToken")) {
            ak.im.utils.Log.d("AliyunLog", "create client:$clientKey")
            val config = LogProducerConfig(AkeyChatService.get())
            config.setEndpoint(endpoint)
            config.setProject(project)
            config.setLogstore(logstore)
            config.setAccessKeyId(aliyunAccess["accessKeyId"].asString)
            config.setAccessKeySecret(aliyunAccess["accessKeySecret"].asString)
            config.resetSecurityToken(aliyunAccess["accessKeyId"].asString, aliyunAccess["accessKeySecret"].asString, aliyunAccess["securityToken"].asString)
            // Persistence is turned on with files under the global cache path "slslog", at most 10
            // files of 1 MiB and 65535 logs.
            config.setPersistent(1)
            config.setPersistentFilePath(FileUtil.getGlobalCachePath() + "slslog")
            config.setPersistentForceFlush(0)
            config.setPersistentMaxFileCount(10)
            config.setPersistentMaxFileSize(1024 * 1024)
            config.setPersistentMaxLogCount(64 * 1024 - 1)
            // The client it replaces is destroyed first, so its resources are released.
            clients[clientKey]?.destroyLogProducer()
            clients[clientKey] = LogProducerClient(config) { resultCode, requestID, errorMessage, rawBytesSize, compressedBytesSize -> onLogProducerResult(resultCode, requestID, errorMessage, rawBytesSize, compressedBytesSize) }
        }
        return clientKey
    }

    private fun onLogProducerResult(resultCode: Int, requestID: String, errorMessage: String, rawBytesSize: Int, compressedBytesSize: Int) {
        ak.im.utils.Log.d("AliyunLog", "LogProducerClient Callback:$resultCode|$requestID|$errorMessage|$rawBytesSize|$compressedBytesSize")
        // Unknown codes give null and are ignored. Only an unauthorized result acts, and the reset
        // is queued on the worker rather than run in the callback.
        val result = LogProducerResult.fromInt(resultCode)
        if (null != result) {
            when (result) {
                LogProducerResult.LOG_PRODUCER_SEND_UNAUTHORIZED -> worker.addHandler {
                    resetAccess()
                }
                else -> { }
            }
        }
    }

    private fun fillLogContent(topic: Int, aliyunlog: Log) {
        // Codes with no branch below, including APPERROR (6), keep the default "app_e".
        var t = "app_e"
        if (topic == AKCSLSLogTopic.AKCSLSLogTopic_IDPARSENODE.value) {
            t = "id_p_r"
        } else if (topic == AKCSLSLogTopic.AKCSLSLogTopic_ACCESSNODE.value) {
            t = "access_r"
        } else if (topic == AKCSLSLogTopic.AKCSLSLogTopic_DALY.value) {
            t = "daly_r"
        } else if (topic == AKCSLSLogTopic.AKCSLSLogTopic_LOGIN.value) {
            t = "login_p"
        } else if (topic == AKCSLSLogTopic.AKCSLSLogTopic_MSGSEND.value) {
            t = "msg_s"
        } else if (topic == AKCSLSLogTopic.AKCSLSLogTopic_ASM.value) {
            t = "banner_t"
        } else if (topic == AKCSLSLogTopic.AKCSLSLogTopic_APP_ACTION.value) {
            t = "app_action_s"
        } else if (topic == AKCSLSLogTopic.AKCSLSLogTopic_MANUALIDPARSEDURATION.value) {
            t = "idpdr"
        } else if (topic == AKCSLSLogTopic.AKCSLSLogTopic_VOIP_PUSH.value) {
            t = "voip_push"
        } else if (topic == AKCSLSLogTopic.AKCSLSLogTopic_VOIP_EVENT.value) {
            t = "voip_event"
        } else if (topic == AKCSLSLogTopic.AKCSLSLogTopic_FRIENDSHIP.value) {
            t = "friendship"
        } else if (topic == AKCSLSLogTopic.AKCSLSLogTopic_NOTIFY_SETTING.value) {
            t = "notify_setting"
        } else if (topic == AKCSLSLogTopic.AKCSLSLogTopic_LOGIN_TYPE.value) {
            t = "login_t"
        } else if (topic == AKCSLSLogTopic.AKCSLSLogTopic_AI_ASK.value) {
            t = "ai_ask"
        } else if (topic == AKCSLSLogTopic.AKCSLSLogTopic_FEEDBACK.value) {
            t = "feedback"
        } else if (topic == AKCSLSLogTopic.AKCSLSLogTopic_FEEDBACK_AVG.value) {
            t = "feedback_avg"
        } else if (topic == AKCSLSLogTopic.AKCSLSLogTopic_IMG_RECOGNITION.value) {
            t = "imgrecognition"
        } else if (topic == AKCSLSLogTopic.AKCSLSLogTopic_INTERCEPT_BOT_MSG.value) {
            t = "intercept_bot_msg"
        } else if (topic == AKCSLSLogTopic.AKCSLSLogTopic_Regulation_Mark.value) {
            t = "msg_regulation_marktag"
        } else if (topic == AKCSLSLogTopic.AKCSLSLogTopic_Regulation_Report.value) {
            t = "msg_regulation_report_msgs"
        } else if (topic == AKCSLSLogTopic.AKCSLSLogTopic_Regulation_Report_Link.value) {
            t = "msg_regulation_report_links"
        } else if (topic == AKCSLSLogTopic.AKCSLSLogTopic_Text_RECOGNITION.value) {
            t = "textrecognition"
        } else if (topic == AKCSLSLogTopic.AKCSLSLogTopic_SYSTEMALERT.value) {
            t = "systemalert"
        } else if (topic == AKCSLSLogTopic.AKCSLSLogTopic_METRIC.value) {
            t = "metric"
        } else if (topic == AKCSLSLogTopic.AKCSLSLogTopic_CLOUD_E.value) {
            t = "cloud_e"
        } else if(topic == AKCSLSLogTopic.AKCSLSLogTopic_TRANSLATE.value) {
            t = "ai_translate"
        } else if(topic == AKCSLSLogTopic.AKCSLSLogTopic_SESSION_FOLDER.value) {
            t = "session_folder_e"
        } else if(topic == AKCSLSLogTopic.AKCSLSLogTopic_ID_NODE_CDN.value) {
            t = "id_n_upd_cdn"
        } else if(topic == AKCSLSLogTopic.AKCSLSLogTopic_ID_RESULT_CDN.value) {
            t = "id_p_cdn"
        }else if(topic == AKCSLSLogTopic.AKCSLSLogTopic_METRIC_FILE_UPLOAD.value) {
            t = "metric_file_upload"
        }else if(topic == AKCSLSLogTopic.AKCSLSLogTopic_METRIC_FILE_DOWNLOAD.value) {
            t = "metric_file_download"
        }else if(topic == AKCSLSLogTopic.AKCSLSLogTopic_METRIC_COMPRESS.value) {
            t = "metric_compress"
        }else if(topic == AKCSLSLogTopic.AKCSLSLogTopic_METRIC_LOG_ERROR.value) {
            t = "metric_log_error"
        } else if(topic == AKCSLSLogTopic.AKCSLSLogTopic_CAPTCHA.value) {
            t = "captcha"
        }
        else if(topic == AKCSLSLogTopic.AKCSLSLogTopic_MAIN_DEVICE_PROFILE.value) {
            t = "main_device_profile"
        }
        aliyunlog.putContent("topic", t)
        val server = AppConfigManager.instance.getServer()
        // With no server the site id is empty, and otherwise it is the enterprise id in lower
        // case.
        val sname = if (server == null) "" else server.enterpriseId
        var aid = ""
        val discoverManager = AKCDiscoverManager.getInstance()
        if (discoverManager.lastServerSearchKey.isNotEmpty()) {
            aid = discoverManager.lastServerSearchKey
        }
        var username = AppConfigManager.instance.getUsername()
        if (username == null || username.isEmpty()) {
            username = ""
        }
        val me = UserManager.getInstance().userMe
        // "uid" is only present when a current user exists.
        if (null != me) aliyunlog.putContent("uid", me.akeyId)
        // time1 is the Log's own time and time2 the wall clock when the content was filled.
        aliyunlog.putContent("time1", aliyunlog.getLogTime().toString())
        aliyunlog.putContent("time2", System.currentTimeMillis().toString())
        aliyunlog.putContent("u", username)
        aliyunlog.putContent("sid", sname!!.lowercase(Locale.ROOT))
        aliyunlog.putContent("r", AppConfigManager.instance.getResource())
        aliyunlog.putContent("p", "zenchat")
        aliyunlog.putContent("v", AppConfigManager.instance.getVersion())
        // Only ID-parse logs carry the last server search key as "sid2".
        if (AKCSLSLogTopic.AKCSLSLogTopic_IDPARSENODE.value == topic) aliyunlog.putContent("sid2", aid.lowercase(Locale.ROOT))
    }

}
