/*
 * Collects device and app facts and sends them in two ways: a daily statistic at most once a day,
 * and an update statistic after an upgrade. postStatistics builds a short-keyed map on a
 * background thread. On the main thread it adds certificate validity and passes that same map to
 * reportDailyLog and reportUpdateLog, which log it through AKCCheckPoint. When
 * AKCAppConfiguration.reportOldStats() is true, postStatisticsOld also posts a long-keyed map to
 * the count server through AKApiClient. The last daily report time and the cached update strategy,
 * both held by AppConfigManager, gate each report, and the response handlers retry 5xx replies
 * using the two fail counters.
 */
package ak.im.sdk.manager

import ak.application.AKApplication
import ak.im.AppContext
import ak.im.module.AkeyChatX509PrivateCA
import ak.im.module.BaseReturn
import ak.im.uitls.AKCAppConfiguration
import ak.im.uitls.AKCCheckPoint
import ak.im.utils.AkeyChatUtils
import ak.im.utils.Log
import ak.im.utils.TimeUtils

import android.annotation.SuppressLint
import android.os.Build

import api.AKApiClient

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.Locale

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * The private constructor means the companion's instance, backed by SingletonHolder, is the only
 * way to obtain this manager, so the fail counters are shared by all callers.
 */
class DailyReportManager private constructor(){
    /**
     * Counts failed daily posts: reset to 0 on a 200 reply, raised by each retried 5xx reply and
     * by each transport error, and read to cap retries.
     */
    private var dailyFailTimes = 0
    /**
     * Same role as dailyFailTimes, but for update posts.
     */
    private var updateFailTimes = 0
    /**
     * Set once, when the instance is created, from TimeUtils.getRightTime().
     */
    var reportTime = TimeUtils.getRightTime()

    companion object {
        val instance: DailyReportManager by lazy { DailyReportManager.SingletonHolder.INSTANCE }
    }

    private object SingletonHolder {
        val INSTANCE = DailyReportManager()
    }

    @SuppressLint("CheckResult")
    fun postStatistics() {
        // The old path runs first and starts its own background task, so the two uploads proceed
        // independently and finish in no fixed order.
        if (AKCAppConfiguration.reportOldStats()) postStatisticsOld()
        val lan = AkeyChatUtils.getLan(true)
        val appConfigManager = AppConfigManager.getInstance()
        val enterpriseID = appConfigManager.getmEnterpriseCfg().currentEnterpriseInfo?.enterpriseID ?: ""
        // System property reads and the Play services check run off the main thread; the finished
        // map is handed to uiThread below.
        doAsync {
            val brand = Build.BRAND.lowercase(Locale.getDefault())
            val rom: String
            var manufacturer: String
            // Which ROM property is read depends on the push type the app resolved, not on
            // Build.BRAND; unmatched types send an empty rom and the label "Others".
            when(AKApplication.getRealPushType()) {
                "xiaomi" -> {
                    rom = appConfigManager.getPropValue("ro.miui.ui.version.name")
                    manufacturer = "XiaoMi"
                }
                "oppo" -> {
                    rom = appConfigManager.getPropValue("ro.build.version.oplusrom")
                    manufacturer = "OPPO"
                }
                "vivo" -> {
                    rom = appConfigManager.getPropValue("ro.vivo.os.version")
                    manufacturer = "VIVO"
                }
                "meizu" -> {
                    rom = appConfigManager.getPropValue("ro.build.display.id")
                    manufacturer = "Meizu"
                }
                "huawei" -> {
                    val harmonyosVersion = appConfigManager.getPropValue("hw_sc.build.platform.version")
                    // A non-empty platform version takes precedence and is sent with a prefix;
                    // only when it is empty is the older ROM property read.
                    rom = if (harmonyosVersion.isEmpty()) appConfigManager.getPropValue("ro.build.version.emui")
                    else "HarmonyOS-$harmonyosVersion"
                    manufacturer = "Huawei"
                }
                else -> {
                    rom = ""
                    manufacturer = "Others"
                }
            }
            // Example: brand "abc" and rom "12" give "abc-12". An empty rom gives "", so d3 below
            // falls back to "android-" plus the release property, e.g. "android-13".
            val newRom = if (rom.isNullOrEmpty()) "" else "$brand-$rom"
            // The stored FCM flag overrides whatever vendor label the push type chose.
            if (appConfigManager.getMMKV().getBoolean("is_fcm_push",false)){
                manufacturer = "FCM"
            }
            // Sent as d7, "1" when Play services report SUCCESS and "0" for any other status.
            val hasGms = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(AppContext.get())==ConnectionResult.SUCCESS
            val parameters = hashMapOf<String, String>(
                "lang" to lan,
                "sv" to Build.VERSION.RELEASE,
                "d1" to appConfigManager.getPropValue("ro.product.manufacturer"),
                "d2" to appConfigManager.getPropValue("ro.build.product"),
                "d3" to if (newRom.isNullOrEmpty()) "android-" + appConfigManager.getPropValue("ro.build.version.release") else newRom,
                "d4" to appConfigManager.getPropValue("ro.product.locale"),
                "d5" to appConfigManager.getPropValue("ro.product.cpu.abi"),
                "d6" to manufacturer,
                "d7" to if (hasGms) "1" else "0"
            )
            uiThread {
                // Only a two-entry result is used. Entry 0 goes to ex1 and entry 1 to ex2, the
                // same pair the old format sends as not_before and not_after; any other shape
                // leaves both keys out.
                val certInfo = AkeyChatX509PrivateCA.mtlsValidity()
                if (certInfo!=null&&certInfo.size==2){
                    parameters["ex1"] = certInfo[0]
                    parameters["ex2"] = certInfo[1]
                }
                // Both calls receive the same map, so reportUpdateLog overwrites the "t" value
                // that reportDailyLog set and adds "upid".
                reportDailyLog(parameters)
                reportUpdateLog(parameters)
            }
        }
    }

    @SuppressLint("CheckResult")
    fun postStatisticsOld() {
        val lan = AkeyChatUtils.getLan(true)
        val appConfigManager = AppConfigManager.getInstance()
        val enterpriseID = appConfigManager.getmEnterpriseCfg().currentEnterpriseInfo?.enterpriseID ?: ""
        doAsync {
            val brand = Build.BRAND.lowercase(Locale.getDefault())
            val rom: String
            when(AKApplication.getRealPushType()) {
                "xiaomi" -> {
                    rom = appConfigManager.getPropValue("ro.miui.ui.version.name")
                }
                "oppo" -> {
                    // Prefers the newer ROM property and reads the older one only when it is
                    // empty.
                    val oplusRomVersion = appConfigManager.getPropValue("ro.build.version.oplusrom")
                    rom = if (oplusRomVersion.isEmpty()) appConfigManager.getPropValue("ro.build.version.opporom")
                    else oplusRomVersion
                }
                "vivo" -> {
                    rom = appConfigManager.getPropValue("ro.vivo.os.version")
                }
                "meizu" -> {
                    rom = appConfigManager.getPropValue("ro.build.display.id")
                }
                "huawei" -> {
                    val harmonyosVersion = appConfigManager.getPropValue("hw_sc.build.platform.version")
                    rom = if (harmonyosVersion.isEmpty()) appConfigManager.getPropValue("ro.build.version.emui")
                    else "HarmonyOS-$harmonyosVersion"
                }
                else -> {
                    rom = ""
                }
            }
            val newRom = if (rom.isNullOrEmpty()) "" else "$brand-$rom"
            val parameters = hashMapOf<String, String>(
                "current_version" to appConfigManager.getVersion(),
                "product_type" to "zenchat",
                "device_system" to "android",
                "device_version" to Build.VERSION.RELEASE,
                "device_language" to lan,
                "server_id" to enterpriseID,
                "serial_number" to appConfigManager.getmLoginCfg().uuid,
                "user_id" to appConfigManager.username,
                "manufacturer" to appConfigManager.getPropValue("ro.product.manufacturer"),
                "brand" to appConfigManager.getPropValue("ro.build.product"),
                "rom" to if (newRom.isNullOrEmpty()) "android-" + appConfigManager.getPropValue("ro.build.version.release") else newRom,
                "cpu" to appConfigManager.getPropValue("ro.product.cpu.abi"),
                "area_code" to appConfigManager.getPropValue("ro.product.locale")
            )
            uiThread {
                val certInfo = AkeyChatX509PrivateCA.mtlsValidity()
                if (certInfo!=null&&certInfo.size==2){
                    parameters["not_before"] = certInfo[0]
                    parameters["not_after"] = certInfo[1]
                }
                // As in the new path, both calls share one map, so reportUpdateToServer overwrites
                // "type" after the daily request has been started.
                reportDailyToServer(parameters)
                reportUpdateToServer(parameters)
            }
        }
    }

    /**
     * Skips when the stored last report time falls on the same day as now.
     */
    internal fun reportDailyLog(parameters: HashMap<String, String>){
        val currentTime = TimeUtils.getRightTime()
        val reportedTime = AppConfigManager.getInstance().getLastDailyReportTime()
        if (TimeUtils.isTheSameDay(currentTime, reportedTime)){
            Log.i("DailyReportManager", "today has daily reported already, return.")
            return
        }
        parameters["t"] = "2"
        AKCCheckPoint.aliyunLog(parameters,AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_DALY.getValue())
        // With old stats on, the time is left for onDailyReportResponse to store after a 200
        // reply; until that happens, later calls on the same day log again.
        if (!AKCAppConfiguration.reportOldStats()) AppConfigManager.getInstance().setLastDailyReportTime(TimeUtils.getRightTime())
        AkeyChatUtils.reportNotifySetting()
    }

    internal fun reportDailyToServer(parameters: HashMap<String, String>){
        val currentTime = TimeUtils.getRightTime()
        val reportedTime = AppConfigManager.getInstance().getLastDailyReportTime()
        if (TimeUtils.isTheSameDay(currentTime, reportedTime)){
            Log.i("DailyReportManager", "today has daily reported already, return.")
            return
        }
        parameters["type"] = "2"
        // Builds a client for the count server on each call; the request runs on the io scheduler
        // and the reply is handled on the main thread.
        AKApiClient(AppConfigManager.getCountServerURL(), false, false).getAKAPI(10).postStatistics(parameters).subscribeOn(
            Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { onDailyReportResponse(parameters, it) },
                { onDailyReportError(it) });
    }

    private fun onDailyReportResponse(parameters: HashMap<String, String>, br: BaseReturn){
        if (br.returnCode == 200) {
            AppConfigManager.getInstance().setLastDailyReportTime(TimeUtils.getRightTime())
            dailyFailTimes = 0
            Log.i("DailyReportManager","report succeed, type is: daily")
        } else {
            Log.i("DailyReportManager","report failed, times: ${dailyFailTimes+1}, type is: daily" + "msg: ${br.description}")
            // server errors are retried at most twice
            if (br.returnCode in 500..599 && dailyFailTimes < 2) {
                dailyFailTimes += 1
                reportDailyToServer(parameters)
            }
        }
    }

    private fun onDailyReportError(e: Throwable) {
        e.printStackTrace()
        // Transport errors are not retried here. They raise the counter, however, and so shrink
        // the retries a later 5xx reply may get, until a 200 resets it.
        dailyFailTimes += 1
        Log.e("DailyReportManager","daily report error:" + e.message)
    }

    internal fun reportUpdateLog(parameters: HashMap<String, String>){
        // A null cached strategy means there is no pending upgrade to report.
        val cacheStrategy = AppConfigManager.getInstance().getCachedUpdateStrategy()
        if (cacheStrategy==null){
            Log.i("DailyReportManager", "don't need to report update, return.")
            return
        }
        val updateManager = UpdateManager.instance
        val currentVersion = AppConfigManager.getInstance().getVersion()
        // Returns unless compareVersion gives a positive result for the installed version against
        // lastVersion.
        if (updateManager.compareVersion(currentVersion, cacheStrategy.lastVersion) <= 0) {
            Log.i("DailyReportManager", "don't need to report update, return.")
            return
        }
        // Reports only when the installed version compares equal to targetVersion; otherwise the
        // strategy stays cached, so a later call can still report it.
        if (updateManager.compareVersion(currentVersion, cacheStrategy.targetVersion) == 0) {
            parameters["t"] = "1"
            parameters["upid"] = cacheStrategy.upgradeStrategyId.toString()
            AKCCheckPoint.aliyunLog(parameters,AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_DALY.getValue())
            // Clearing the strategy makes later calls return at the null check. With old stats on
            // it is kept, for onUpdateReportResponse to clear after a 200 reply.
            if (!AKCAppConfiguration.reportOldStats()) AppConfigManager.getInstance().cacheUpdateStrategy(null)
        } else Log.i("DailyReportManager", "don't need to report update, return.")
    }

    internal fun reportUpdateToServer(parameters: HashMap<String, String>){
        val cacheStrategy = AppConfigManager.getInstance().getCachedUpdateStrategy()
        if (cacheStrategy==null){
            Log.i("DailyReportManager", "don't need to report update, return.")
            return
        }
        val updateManager = UpdateManager.instance
        val currentVersion = AppConfigManager.getInstance().getVersion()
        if (updateManager.compareVersion(currentVersion, cacheStrategy.lastVersion) <= 0) {
            Log.i("DailyReportManager", "don't need to report update, return.")
            return
        }
        if (updateManager.compareVersion(currentVersion, cacheStrategy.targetVersion) == 0) {
            parameters["type"] = "1"
            parameters["upgrade_strategy_id"] = cacheStrategy.upgradeStrategyId.toString()
            AKApiClient(AppConfigManager.getCountServerURL(), false, false).getAKAPI(10).postStatistics(parameters).subscribeOn(
                Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { onUpdateReportResponse(parameters, it) },
                    { onUpdateReportError(it) });
        } else {
            Log.i("DailyReportManager", "don't need to report update, return.")
        }
    }

    private fun onUpdateReportResponse(parameters: HashMap<String, String>, br: BaseReturn){
        if (br.returnCode == 200) {
            // Clearing the cached strategy ends update reporting until a new strategy is cached.
            AppConfigManager.getInstance().cacheUpdateStrategy(null)
            updateFailTimes = 0
            Log.i("DailyReportManager","report succeed, type is: updated")
        } else {
            Log.i("DailyReportManager","report failed, times:${updateFailTimes+1} type is: updated" + "msg: ${br.description}")
            // server errors are retried at most twice
            if (br.returnCode in 500..599 && updateFailTimes < 2) {
                updateFailTimes += 1
                reportUpdateToServer(parameters)
            }
        }
    }

    private fun onUpdateReportError(e: Throwable) {
        e.printStackTrace()
        // As with daily errors, no retry follows, only a higher counter.
        updateFailTimes += 1
        Log.e("DailyReportManager","updated report error:" + e.message)
    }
}
