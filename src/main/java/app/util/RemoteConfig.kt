/*
 * Reads feature switches, limits, URLs and secrets from a JSON configuration document that is
 * downloaded at startup and cached in KeyValueDb, and supplies a built-in default whenever a value
 * is absent or of an unexpected type. initConfig starts loadRemoteConfig on a background thread.
 * That method fills config from the cache and then from the download, persists it and sets
 * isConfiged. It then fetches a network-check page and country codes, and finally applies language
 * resource patches under the canDealLan flag. Almost every accessor goes through getFromData,
 * which looks up config["data"][group][key]; because Gson turns JSON numbers into Double, numeric
 * accessors cast to Double and convert. A separate banner document lives in hintConfig, and
 * mTLSIsValid blocks on isConfiged before checking and renewing the client certificate.
 */
package app.util

import ak.application.AKApplication
import ak.db.KeyValueDb
import ak.im.AkeyChatService
import ak.im.R
import ak.im.module.AkeyChatX509PrivateCA
import ak.im.module.LanResourceData
import ak.im.module.LanResourceDiffData
import ak.im.module.TargetedUrlInterceptor
import ak.im.module.UpdateBean
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.UpdateManager
import ak.im.ui.activity.ActivitySupport
import ak.im.ui.activity.IBaseActivity
import ak.im.ui.activity.OldActivity
import ak.im.ui.view.UpdateDialog
import ak.im.utils.AkeyChatUtils
import ak.im.utils.DownloadUtils
import ak.im.utils.FileUtil
import ak.im.utils.HttpURLTools
import ak.im.utils.Log
import ak.im.utils.LocaleManager
import ak.im.utils.OneTimeCertData
import ak.im.utils.ResourceUtils
import ak.im.utils.TimeUtils
import ak.retrofit.FileDownloader
import ak.retrofit.RichResponseInfo
import ak.view.AKeyDialog
import android.app.Activity
import android.os.Build
import android.os.LocaleList
import android.util.Patterns
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import api.AkeyApiClient
import codec.Base64Codec
import com.alibaba.fastjson.JSON
import com.google.gson.Gson
import com.view.akcencrypt.api.AKCEncryptWrapper
import flavor.BuildFlavor
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody
import java.io.File
import java.net.HttpURLConnection
import java.util.Locale
import java.util.regex.Pattern
import kotlin.jvm.internal.Ref
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.jetbrains.anko.doAsync

object RemoteConfig {

    /**
     * Becomes true once loadRemoteConfig has finished its configuration phase, whether the
     * download succeeded or threw. mTLSIsValid polls it every 100 ms before reading any
     * certificate-related setting.
     */
    var isConfiged = false
    /**
     * Maps a key id to the secret that decrypBySecretShares combines with an incoming share; any
     * kid that is not a key of this map is rejected before the native call.
     */
    private val kidSecrets: Map<String, String> = mapOf(
        "" to "",
        "" to "",
        "" to "",
    )
    @Volatile
    var config: MutableMap<String,Any> = LinkedHashMap()
    /**
     * Banner document filled by loadHintConfig and read through getFromHint; it is cleared and
     * refilled in place rather than reassigned.
     */
    val hintConfig:MutableMap<String,Any> = LinkedHashMap()

    /**
     * Set only after a banner download has been parsed, so initHintConfig stops scheduling new
     * downloads after the first success.
     */
    var hintConfigSuccess = false

    /**
     * Busy flag for the language-patch phase of loadRemoteConfig: it is false while patches are
     * being fetched and true again afterwards, and another run waits up to 30 seconds for it.
     */
    var canDealLan: Boolean = true

    /**
     * Gson delivers JSON numbers as Double, so the value is cast to Double and truncated; 18.0
     * gives 18. A missing value fails the !! and, like a value of another type, lands in the catch
     * and gives 20.
     */
    fun akeyidMax():Int{
        return try{
            (getFromData("akeyidmax","") as Double?)!!.toInt()
        } catch (ex:Throwable){
            20
        }
    }
    /**
     * Same scheme as akeyidMax, with 6 when the value is missing or not a number.
     */
    fun akeyidMin():Int{
        return try{
            (getFromData("akeyidmin","") as Double?)!!.toInt()
        } catch (ex:Throwable){
            6
        }
    }
    /**
     * Both a missing value (through !!) and a non-Boolean value (through the cast) end in the
     * catch and give false.
     */
    fun ignoreOffWork():Boolean{
        return try{
            (getFromData("ignoreoffwork","") as Boolean?)!!
        } catch (ex:Throwable){
            false
        }
    }
    /**
     * A missing value gives false through the elvis. A value of another type is not caught here
     * and raises ClassCastException in the caller; the other elvis-style Boolean accessors below
     * behave the same way.
     */
    fun canShowTest():Boolean{
        return (getFromData("ShowTest","") as Boolean?)?:false
    }
    fun canLeave():Boolean{
        return (getFromData("leave_app_btn","") as Boolean?)?:true
    }
    fun canSLSLog():Boolean{
        return (getFromData("","") as Boolean?)?:true
    }

    fun hotline():String{
        return (getFromData("","") as String?)?:""
    }
    fun canLogBn():Boolean{
        return (getFromData("","") as Boolean?)?:true
    }

    /**
     * Missing or non-numeric values give 60; a configured 45.9 becomes 45 by truncation.
     */
    fun audioMaxDuration():Int{
        return try{
            (getFromData("audio_max_duration","") as Double?)!!.toInt()
        } catch (ex:Throwable){
            60
        }
    }

    /**
     * The cast to non-null Boolean fails on a missing value as well as on a mistyped one, so both
     * reach the catch and give true.
     */
    fun akcjpg_enable(): Boolean {
        return try{
            getFromData("","") as Boolean
        } catch (ex:Throwable){
            true
        }
    }

    /**
     * As with akcjpg_enable, absence and a wrong type both give true.
     */
    fun dataRepair():Boolean{
        return try{
            getFromData("dataRepair","") as Boolean
        }catch (e:Throwable){
            true
        }
    }

    /**
     * Falls back to the built-in page when the key is missing or not a String. It then makes sure
     * the URL ends in "?" so callers can append query parameters directly: ".../#/H5ReportStart"
     * becomes ".../#/H5ReportStart?", while a value that already ends in "?" is returned
     * unchanged.
     */
    fun ReportStart():String{
        val url = try{
            getFromData("ReportStart","") as String
        }catch (e:Throwable){
            "https://report.example/#/H5ReportStart"
        }
        return if (url.endsWith("?")) url else "$url?"
    }

    /**
     * Same fallback and trailing "?" rule as ReportStart.
     */
    fun ReportPending():String{
        val url = try{
            getFromData("ReportPending","") as String
        }catch (e:Throwable){
            "https://report.example/#/H5ReportForm"
        }
        return if (url.endsWith("?")) url else "$url?"
    }

    /**
     * Same fallback and trailing "?" rule as ReportStart.
     */
    fun ReportSubmit():String{
        val url = try{
            getFromData("ReportSubmit","") as String
        }catch (e:Throwable){
            "https://report.example/#/H5ReportType"
        }
        return if (url.endsWith("?")) url else "$url?"
    }

    /**
     * Returns the raw configured string with no "?" handling; missing or non-String values give an
     * empty string.
     */
    fun ReportSignSharekey():String{
        return try{
            getFromData("ReportSignSharekey","") as String
        }catch (e:Throwable){
            ""
        }
    }

    /**
     * Same fallback and trailing "?" rule as ReportStart.
     */
    fun ReportPeerList():String{
        val url = try{
            getFromData("ReportPeerList","") as String
        }catch (e:Throwable){
            "https://report.example/#/H5ReportHome"
        }
        return if (url.endsWith("?")) url else "$url?"
    }

    /**
     * Missing or non-String values give an empty string; ReportGCMNonce follows the same rule.
     */
    fun ReportGCMKey():String{
        return try{
            getFromData("ReportGCMKey","") as String
        }catch (e:Throwable){
            ""
        }
    }

    fun ReportGCMNonce():String{
        return try{
            getFromData("ReportGCMNonce","") as String
        }catch (e:Throwable){
            ""
        }
    }

    /**
     * Absent or non-Boolean values give false, so this behaviour is off unless the config enables
     * it.
     */
    fun SupportViewFromLastSeqNo(): Boolean {
        return try{
            getFromData("SupportViewFromLastSeqNo","") as Boolean
        } catch (ex:Throwable){
            false
        }
    }
    fun CanDnsResolve(): Boolean {
        return try{
            getFromData("CanDnsResolve","") as Boolean
        } catch (ex:Throwable){
            true
        }
    }
    fun doHUseable(): Boolean {
        return try{
            getFromData("DoHUseable","") as Boolean
        } catch (ex:Throwable){
            true
        }
    }
    /**
     * The safe cast turns a missing or non-Boolean value into true without reaching the catch; the
     * catch only covers failures inside getFromData.
     */
    fun AITranslateAtIgnoreListEnable(): Boolean {
        return try{
            getFromData("AITranslateAtIgnoreListEnable","") as? Boolean ?: true
        } catch (ex:Throwable){
            true
        }
    }
    fun filterFocusEnable(): Boolean {
        return try{
            getFromData("FilterFocusEnable","") as Boolean
        } catch (ex:Throwable){
            true
        }
    }
    fun filterSomeEnable(): Boolean {
        return try{
            getFromData("FilterSomeEnable","") as Boolean
        } catch (ex:Throwable){
            true
        }
    }
    /**
     * The try yields either the configured Double or the Int 60, and toInt works on both as a
     * Number; 12.7 becomes 12.
     */
    fun logAutoReportInterval(): Int{
        return try{
            getFromData("log_autoreport_interval","") as Double
        }catch (e:Throwable){
            60
        }.toInt()
    }
    fun logAutoReportCount(): Int{
        return try{
            getFromData("log_autoreport_count","") as Double
        }catch (e:Throwable){
            10
        }.toInt()
    }
    /**
     * A missing value gives 900000; a non-Double value is not caught and throws ClassCastException
     * in the caller. A configured 600000.0 becomes 600000L.
     */
    fun slsExpirationGap(): Long {
        return (getFromData("sls_expiration_gap","") as Double?)?.toLong() ?: 900000L
    }
    /**
     * Defaults to 20000 when missing or not a number; a configured value is truncated to Int.
     */
    fun getTranslateContentLengthLimit(): Int {
        return try{
            getFromData("AITranslateSendMessageLengthLimit","") as Double
        }catch (e:Throwable){
            20000
        }.toInt()
    }

    /**
     * Accepts either a JSON array or a bracketed comma-separated string. For "[recaptcha,
     * turnstile]" the brackets are stripped, the rest is split on commas and each part is trimmed,
     * giving ["recaptcha", "turnstile"]. Blank entries are dropped, and an empty result or an
     * absent or other-typed value becomes the wildcard list ["*"].
     */
    fun captchaEnabled(): List<String> {
        val raw = getFromData("captcha_enabled", "")
        val values = when (raw) {
            is List<*> ->
                raw.mapNotNull { it?.toString() }
                    .filter { it.isNotBlank() }
            is String ->
                raw.trim()
                    .removePrefix("[")
                    .removeSuffix("]")
                    .split(",")
                    .map { it.trim().trim() }
                    .filter { it.isNotBlank() }
            else -> emptyList()
        }
        return if (values.isEmpty()) listOf("*") else values
    }

    /**
     * getString trims the value and falls back to the default when it is missing or only
     * whitespace.
     */
    fun captchaDomain(): String {
        return getString("captcha_domain", "", "captcha.example")
    }

    /**
     * Parses like captchaEnabled, but a missing, empty or other-typed value yields an empty list
     * rather than a wildcard.
     */
    fun captchaBaned(): List<String> {
        val raw = getFromData("captcha_baned", "") ?: return emptyList()
        return when (raw) {
            is List<*> ->
                raw.mapNotNull { it?.toString() }
                    .filter { it.isNotBlank() }
            is String ->
                raw.trim()
                    .removePrefix("[")
                    .removeSuffix("]")
                    .split(",")
                    .map { it.trim().trim() }
                    .filter { it.isNotBlank() }
            else -> emptyList()
        }
    }

    /**
     * getStringList drops blank entries and falls back to the given list only when no non-blank
     * entry remains.
     */
    fun captchaRecaptchaApiDomains(): List<String> {
        return getStringList(
            "captcha_recaptcha_apidomains",
            "",
            listOf("www.recaptcha.net", "")
        )
    }

    fun captchaTurnstileApiDomains(): List<String> {
        return getStringList(
            "captcha_turnstile_apidomains",
            "",
            listOf("challenges.cloudflare.com")
        )
    }

    /**
     * getInt ignores values that are not positive, and the result is then clamped into 3..15: 30
     * becomes 15, 1 becomes 3, and 0 or a missing value becomes the default 10.
     */
    fun captchaSdkTimeoutSeconds(): Int {
        return getInt("captcha_sdk_timeout", "", 10).coerceIn(3, 15)
    }

    /**
     * getInt returns 15 for missing, non-numeric, zero or negative values; unlike the SDK timeout,
     * there is no upper clamp.
     */
    fun captchaHtmlLoadTimeoutSeconds(): Int {
        return getInt("captcha_html_load_timeout_seconds", "", 15)
    }

    fun captchaApiTimeoutSeconds(): Int {
        return getInt("captcha_api_timeout_seconds", "", 15)
    }

    /**
     * getBoolean also accepts numbers and strings such as "yes" or "0"; unknown strings and
     * missing values give true.
     */
    fun captchaLocalLoad(): Boolean {
        return getBoolean("captcha_local_load", "", true)
    }

    /**
     * The provider name is lowercased before lookup, so "Turnstile" reads the "turnstile" entry. A
     * config is returned only when the version is non-blank and the page, AKCBridge and
     * qwebchannel resources each carry both a url and a sha256. Any gap, or a non-map value at
     * either level, gives null.
     */
    fun captchaHtmlProviderConfig(provider: String): CaptchaHtmlProviderConfig? {
        val data = getFromData("captcha_html_config", "") as? Map<*, *> ?: return null
        val item = data[provider.lowercase()] as? Map<*, *> ?: return null
        val version = item["version"]?.toString()?.trim().orEmpty()
        val page = parseResource(item["page"])
        val bridge = parseResource(item["AKCBridge"])
        val qwebChannel = parseResource(item["qwebchannel"])
        if (version.isNotBlank() && page != null && bridge != null && qwebChannel != null) {
            return CaptchaHtmlProviderConfig(
                page = page,
                bridge = bridge,
                qwebChannel = qwebChannel,
                version = version,
            )
        }
        return null
    }

    /**
     * A JSON array is returned as it is. Null falls to the elvis default, and a non-list value
     * makes toServerList throw, which the catch turns into the same single default server.
     */
    fun doHServers(): List<String> {
        return try {
            val raw = getFromData("doh_servers", "")
            raw?.toServerList() ?: listOf("https://223.5.5.5/dns-query")
        } catch (ex: Throwable) {
            listOf("https://223.5.5.5/dns-query")
        }
    }

    /**
     * Accepts numbers or numeric strings, but only positive ones: 0, -5, "abc" or a missing key
     * all give 30 seconds, while "45" gives 45.
     */
    fun doHCacheTtlSeconds(): Long {
        return try {
            when (val raw = getFromData("doh_cache_ttl_seconds", "")) {
                is Double -> raw.toLong().takeIf { it > 0 } ?: 30L
                is Int -> raw.toLong().takeIf { it > 0 } ?: 30L
                is Long -> raw.takeIf { it > 0 } ?: 30L
                is String -> raw.toLongOrNull()?.takeIf { it > 0 } ?: 30L
                else -> 30L
            }
        } catch (ex: Throwable) {
            30L
        }
    }

    /**
     * The cast is not checked element by element because of type erasure. A non-list value throws
     * ClassCastException in the caller, and a missing one gives an empty list.
     */
    fun fileProxyListUrl(): List<String> {
        return (getFromData("file_proxy_list_url","") as List<String>?)?:emptyList<String>()
    }

    fun fileProxySecret(): String{
        return (getFromData("file_proxy_secret","") as String?)?:""
    }

    /**
     * Missing or non-numeric values give a single retry count of 1.
     */
    fun loginXmppRetries(): Int {
        return try{
            getFromData("loginXmppRetries","") as Double
        }catch (e:Throwable){
            1
        }.toInt()
    }

    /**
     * Missing or non-Boolean values give true.
     */
    fun login_xmpp_retry_swtichaccess(): Boolean {
        return try{
            getFromData("login_xmpp_retry_swtichaccess","") as Boolean
        }catch (e:Throwable){
            true
        }
    }

    fun allsync_session_folder_300001024(): Boolean {
        return try{
            getFromData("allsync_session_folder_300001024","") as Boolean
        }catch (e:Throwable){
            false
        }
    }

    /**
     * The xping and conn accessors return a missing value as their default (3, 30000, 1, 7500). A
     * configured number is truncated, and a non-Double value throws in the caller.
     */
    fun xpingRetries(): Int {
        return (getFromData("xping_retries","") as Double?)?.toInt() ?: 3
    }

    fun xpingTimeout(): Int {
        return (getFromData("xping_timeout","") as Double?)?.toInt() ?: 30000
    }

    fun connRetries(): Int {
        return (getFromData("conn_retries","") as Double?)?.toInt() ?: 1
    }

    fun connTimeout(): Int {
        return (getFromData("conn_timeout","") as Double?)?.toInt() ?: 7500
    }

    fun proxyCenterUseable(): List<String> {
        return (getFromData("ProxyCenterUseable","") as List<String>?) ?: emptyList()
    }

    /**
     * Logs the raw value before the cast so the logged state matches what was read; a missing
     * value gives true.
     */
    fun changeToMainForBn(): Boolean {
        val conf = getFromData("BoxtalkNewNodeEnable","")
        Log.debug("AKCAppConfiguration", "changeToMainForBn $conf")
        return (conf as Boolean?) ?: true
    }

    fun discovernode_cf_first(): Boolean {
        return try {
            getFromData("discovernode_cf_first","") as Boolean
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * Missing or non-numeric values give level 1.
     */
    fun http_log_level(): Int {
        return try {
            getFromData("http_log_level","") as Double
        } catch (e: Throwable) {
            1
        }.toInt()
    }

    fun useNewAnti():Boolean{
        return try {
            getFromData("AntiFraudEnable","") as Boolean
        } catch (e: Throwable) {
            true
        }
    }

    fun useWebReport():Boolean{
        return try {
            getFromData("useWebReport","") as Boolean
        } catch (e: Throwable) {
            true
        }
    }

    /**
     * Each of the image size and quality limits below returns the configured number truncated to
     * Int, or its own built-in default when the value is missing or not a Double.
     */
    fun long_image_max_width(): Int {
        return try {
            getFromData("long_image_max_width","") as Double
        } catch (e: Throwable) {
            540
        }.toInt()
    }

    fun wide_image_max_height(): Int {
        return try {
            getFromData("wide_image_max_height","") as Double
        } catch (e: Throwable) {
            540
        }.toInt()
    }

    fun image_quality(): Int {
        return try {
            getFromData("image_quality","") as Double
        } catch (e: Throwable) {
            70
        }.toInt()
    }

    fun max_dimension(): Int {
        return try {
            getFromData("max_dimension","") as Double
        } catch (e: Throwable) {
            1280
        }.toInt()
    }

    fun thumb_min_dimension(): Int {
        return try {
            getFromData("thumb_min_dimension","") as Double
        } catch (e: Throwable) {
            320
        }.toInt()
    }

    fun thumb_image_quality(): Int {
        return try {
            getFromData("thumb_image_quality","") as Double
        } catch (e: Throwable) {
            87
        }.toInt()
    }

    /**
     * The try mixes a Double from config with the Float default, and toFloat converts either; a
     * missing value gives 0.5.
     */
    fun thumb_scale(): Float {
        return try {
            getFromData("thumb_scale","") as Double
        } catch (e: Throwable) {
            0.5f
        }.toFloat()
    }

    /**
     * Missing or non-numeric values give 128000; audio_presets_sd uses 96000 in the same way.
     */
    fun audio_presets_hd(): Int {
        try {
            return (getFromData("audio_presets_hd","") as Double).toInt()
        }catch (e:Throwable){
            return 128000
        }
    }

    fun audio_presets_sd(): Int {
        try {
            return (getFromData("audio_presets_sd","") as Double).toInt()
        }catch (e:Throwable){
            return 96000
        }
    }

    fun support_session_folder(): Boolean {
        return try {
            getFromData("support_session_folder","") as Boolean
        } catch (e: Throwable) {
            true
        }
    }

    /**
     * The session folder limits below each truncate a configured Double, or give their default
     * (50, 100, 12) when missing or mistyped.
     */
    fun session_folder_max_count(): Int {
        return try {
            getFromData("session_folder_max_count","") as Double
        } catch (e: Throwable) {
            50
        }.toInt()
    }
    fun session_folder_max_pinned(): Int {
        return try {
            getFromData("session_folder_max_pinned","") as Double
        } catch (e: Throwable) {
            100
        }.toInt()
    }
    fun session_folder_max_namelength(): Int {
        return try {
            getFromData("session_folder_max_namelength","") as Double
        } catch (e: Throwable) {
            12
        }.toInt()
    }

    /**
     * Recovers an AES key from a stored secret and a share, then decrypts the Base64 payload idps
     * with it. Every failure path logs and returns null, so a non-null result means decryption and
     * padding removal succeeded.
     */
    fun decrypBySecretShares(kid: String, share: String, iv: String, idps: String): ByteArray? {
        // All four inputs are required; any empty one returns null before native code is reached.
        if (kid.isEmpty() || share.isEmpty() || iv.isEmpty() || idps.isEmpty()) {
            Log.e("AKCAppConfiguration", "invalid p" )
            return null
        }
        if (!kidSecrets.containsKey(kid)) {
            Log.e("AKCAppConfiguration", "invalid kid:$kid,not in peks" )
            return null
        }
        // NativeSecretShares combines the secret stored for kid with the given share. A null
        // result is logged and leaves the whole method with null through the run block.
        val shares = AKCEncryptWrapper.getInstance().NativeSecretShares(
            kidSecrets[kid]?.toByteArray(),
            share.toByteArray()
        )?:kotlin.run {
            Log.e("AKCAppConfiguration", "invalid kid:$kid" )
            return null
        }
        // The combined shares are themselves Base64 text, so they are decoded here into raw key
        // bytes alongside the IV.
        val ivData = Base64Codec.decode(iv)
        val keyData = Base64Codec.decode(shares)
        if (ivData == null || keyData == null) {
            Log.e("AKCAppConfiguration", "invalid iv||key" )
            return null
        }
        try {
            // Only the first 32 bytes of the decoded key are used, giving an AES-256 key. Fewer
            // than 32 bytes makes arraycopy throw, which the catch logs before the method returns
            // null.
            val tmp = ByteArray(32)
            System.arraycopy(keyData, 0, tmp, 0, tmp.size)
            val encryptKey = SecretKeySpec(tmp, "AES")
            val encryptIv = IvParameterSpec(ivData)
            // PKCS7 padding is removed by doFinal; a wrong key, IV or length shows up as an
            // exception here and also ends in null.
            val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
            cipher.init(Cipher.DECRYPT_MODE, encryptKey, encryptIv)
            val realMessage = Base64Codec.decode(idps)
            return cipher.doFinal(realMessage)
        }catch (e:Throwable){
            Log.e("AKCAppConfiguration", "invalid cbc decrypt，$e" )
        }
        return null
    }

    //组合密钥
    fun combineSecret(sh1:String?,sh2:String?): String {
        // Combines two shares natively; a null share is passed through as null.
        val ret = AKCEncryptWrapper.getInstance().NativeSecretShares(sh1?.toByteArray(),sh2?.toByteArray())
        // Reads exactly the first 32 bytes of the result as ASCII, so a result shorter than 32
        // bytes throws; a null result gives an empty string.
        return if(ret != null) String(ret, 0, 32, Charsets.US_ASCII) else ""

    }

    /**
     * Every configuration download passes its purpose tag and URL through here, so each download
     * gets a log key from DownloadUtils.buildLogKey.
     */
    fun buildConfigDownloadLogKey(business: String, fileUrl: String): String = DownloadUtils.buildLogKey("" + business, fileUrl)

    fun supportSurveillance(): Boolean {
        return try {
            getFromData("surveillance_enable","") as Boolean
        } catch (e: Throwable) {
            true
        }
    }

    fun autoSupportSurveillance(): Boolean {
        return try {
            getFromData("auto_surveillance_support","") as Boolean
        } catch (e: Throwable) {
            true
        }
    }

    /**
     * Missing or non-numeric values give 1.
     */
    fun autoSurveillanceCount(): Int {
        return try {
            getFromData("auto_surveillance_count","") as Double
        } catch (e: Throwable) {
            1
        }.toInt()
    }

    /**
     * An empty exclusion list, a missing key or a value that cannot be read as a list all allow
     * the server; only an id found in the list returns false.
     */
    fun canAutoSurveillanceServer(id:String):Boolean{
        try {
            val edata = getFromData("autosurveillance_server_excluded","")?: arrayListOf<String>()
            val data = edata as List<String>
            if(data.isEmpty()) return true
            if(data.contains(id)) return false
        } catch (e: Throwable) {
        }
        return true
    }

    fun supportCheckNickName(): Boolean {
        return try {
            getFromData("nameRecoginition","") as Boolean
        } catch (e: Throwable) {
            true
        }
    }

    fun supportCheckHead(): Boolean {
        return try {
            getFromData("avatarRecoginition","") as Boolean
        } catch (e: Throwable) {
            true
        }
    }

    /**
     * surveilanceCount and surveilanceTime truncate a configured Double, defaulting to 10 and 60.
     */
    fun surveilanceCount(): Int {
        return try {
            getFromData("surveillance_n","") as Double
        } catch (e: Throwable) {
            10
        }.toInt()
    }

    fun surveilanceTime(): Int {
        return try {
            getFromData("surveillance_s","") as Double
        } catch (e: Throwable) {
            60
        }.toInt()
    }

    /**
     * Expects a string of two integers separated by "/": "1080/2500000" gives [1080, 2500000]. A
     * missing part, a non-integer or a non-String value falls back to [1080, 2500000].
     */
    fun video_presets_hd(): Array<Int> {
        return try{
            val tmp = getFromData("video_presets_hd","") as String
            val ret = tmp.split("/")
            arrayOf(ret[0].toInt(),ret[1].toInt())
        }catch (e:Throwable){
            arrayOf(1080,2500000)
        }
    }
    /**
     * Same "a/b" format as video_presets_hd, with [720, 1500000] as the fallback.
     */
    fun video_presets_sd(): Array<Int> {
        return try{
            val tmp = getFromData("video_presets_sd","") as String
            val ret = tmp.split("/")
            arrayOf(ret[0].toInt(),ret[1].toInt())
        }catch (e:Throwable){
            arrayOf(720,1500000)
        }
    }

    /**
     * Devices below API 23 get false whatever the config says; otherwise a missing or non-Boolean
     * value gives true.
     */
    fun videocompress_enable(): Boolean {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false
        return try {
            getFromData("videocompress_enable","") as Boolean
        } catch (e: Throwable) {
            true
        }
    }
    /**
     * The value is re-serialized with fastjson and parsed as an Int list, so any numeric form Gson
     * produced is converted. The list is returned only with at least two entries; otherwise, or on
     * a parse error, the default pair is used.
     */
    fun transcode_output_scale(): Array<Int> {
        try {
            val ret = getFromData("transcode_output_scale","")
            if(ret != null){
                val parsData = JSON.parseArray(JSON.toJSONString(ret),Int::class.java)
                if(parsData?.isNotEmpty() == true && parsData.size >= 2){
                    return parsData.toTypedArray()
                }
            }
        }catch (e:Throwable){}
        return arrayOf(1280,-2)
    }

    /**
     * Same parsing and two-entry rule as transcode_output_scale, with [1920, 1080] as the
     * fallback.
     */
    fun transcode_condition_resolution(): Array<Int> {
        try{
            val ret = getFromData("transcode_condition_resolution","")
            if(ret != null){
                val parsData = JSON.parseArray(JSON.toJSONString(ret),Int::class.java)
                if(parsData?.isNotEmpty() == true && parsData.size >= 2){
                    return parsData.toTypedArray()
                }
            }
        }catch (e:Throwable){
        }
        return arrayOf(1920,1080)
    }
    /**
     * A missing value fails the non-null cast and gives ["mpeg4"]; element types are not checked
     * because of erasure.
     */
    fun transcode_condition_codec_format(): List<String> {
        try{
            return getFromData("transcode_condition_codec_format","") as List<String>
        }catch (e:Throwable){
        }
        return arrayListOf("mpeg4")
    }

    /**
     * Defaults to 10*1024*1024 = 10,485,760; a configured Double is converted to Long.
     */
    fun seaweedChunkSize(): Long {
        return try{
            getFromData("seaweedchunksize","") as Double
        }catch (e:Throwable){
            10*1024*1024
        }.toLong()
    }


    fun isSecure(serverId:String): Boolean {
        var secure = false
        try{
            val nos = getFromData("server-no-secure","") as List<String>? ?: arrayListOf<String>()
            secure = nos.contains(serverId)
        }catch (e:Throwable){}
        return secure
    }

    /**
     * An empty or missing list records nothing, "*" records every code, and otherwise only listed
     * codes are recorded; a non-list value gives false.
     */
    fun needRecord(code:String):Boolean{
        try{
            val needReport = getFromData("needReport","") as List<String>? ?: arrayListOf<String>()
            if(needReport.isEmpty()) return false
            if(needReport.contains("*")) return true
            return needReport.contains(code)
        }catch (e: Throwable){
            return false
        }
    }

    /**
     * Same wildcard rule as needRecord: empty means no code is limited and "*" means every code
     * is.
     */
    fun limitDownload(code:String):Boolean{
        try{
            val limit = getFromData("DownloadLimitEnable","") as List<String>? ?: arrayListOf<String>()
            if(limit.isEmpty()) return false
            if(limit.contains("*")) return true
            return limit.contains(code)
        }catch (e: Throwable){
            return false
        }
    }

    /**
     * Missing or non-numeric values give 100.
     */
    fun supportGroupReceiptMaxSize(): Int {
        try {
            return (getFromData("support_group_receipt_maxsize", "") as Double).toInt()
        }catch (e:Throwable){
            return 100
        }
    }

    fun reportOldStats(): Boolean {
        return (getFromData("reportoldstats", "") as Boolean?) ?: true
    }

    /**
     * An empty or missing list allows everyone. Otherwise the current server's enterprise id must
     * equal one entry, ignoring case, or the result is false.
     */
    fun canNotificationSetting(): Boolean {
        val nodes = getFromData("notification-setting","") as List<String>? ?: listOf()
        if(nodes.isNotEmpty()){
            val enterpriseId = AppConfigManager.getInstance().server.enterpriseId
            if(nodes.none { it.equals(enterpriseId,true) }) return false
        }
        return true
    }

    /**
     * Same enterprise-list rule as canNotificationSetting, applied to "groupmcu-setting".
     */
    fun canGroupMuc(): Boolean {
        val nodes = getFromData("groupmcu-setting","") as List<String>? ?: listOf()
        if(nodes.isNotEmpty()){
            val enterpriseId = AppConfigManager.getInstance().server.enterpriseId
            if(nodes.none { it.equals(enterpriseId,true) }) return false
        }
        return true
    }

    /**
     * First checks each banned word as a case-insensitive substring: with bans ["admin"],
     * "SuperAdmin" matches. Then, if "nick-bans-r" lists enterprises and the current one is not
     * among them, the result is false even when a word matched.
     */
    fun isNickBan(nick: String): Boolean {
        var check = false
        val bans = getFromData("nick-bans","") as List<String>? ?: listOf()
        for(t in bans){
            if(nick.contains(t,true)){
                check = true
                break
            }
        }
        val nodes = getFromData("nick-bans-r","") as List<String>? ?: listOf()
        if(nodes.isNotEmpty()){
            val enterpriseId = AppConfigManager.getInstance().server.enterpriseId
            if(nodes.none { it.equals(enterpriseId,true) }) return false
        }
        return check

    }

    fun canIgnoreGroupBan(): Boolean {
        return (getFromData("IgnoreGroupBan","") as Boolean?) ?: false
    }

    fun canIgnoreRosterLimit(): Boolean {
        return (getFromData("IgnoreRosterLimit","") as Boolean?) ?: false
    }

    fun forwardResume(): Boolean {
        return try {
            getFromData("forwardResume","") as Boolean
        } catch (e: Throwable) {
            true
        }
    }

    fun canShowAccessInfo(): Boolean {
        return (getFromData("ShowAccessInfo","") as Boolean?) ?: false
    }

    fun canShowFileInfo(): Boolean {
        return (getFromData("ShowFileInfo","") as Boolean?) ?: false
    }

    fun canIgnoreGroupForbiden(): Boolean {
        return (getFromData("IgnoreGroupForbiden","") as Boolean?) ?: false
    }

    fun canIgnoreFileSend(): Boolean {
        return (getFromData("IgnoreFileSend","") as Boolean?) ?: false
    }

    fun informationOne():String{
        return (getFromData("picl","") as String?) ?: "https://pub.example/picl.html"
    }

    fun informationTwo():String{
        return (getFromData("tpisl","") as String?) ?: "https://pub.example/tpisl.html"
    }


    fun supportTranslate():Boolean{
        return try {
            getFromData("AITranslateEnable","") as Boolean
        }catch (t:Throwable){
            true
        }
    }

    fun supportAiReplay():Boolean{
        return try {
            getFromData("supportAIReply","") as Boolean
        }catch (t:Throwable){
            true
        }
    }

    fun MesssageEncryptCheck():Boolean{
        return try {
            getFromData("MesssageEncryptCheck","") as Boolean
        }catch (t:Throwable){
            true
        }
    }


    fun supportFeedback():Boolean{
        return try {
            getFromData("supportFeedback","") as Boolean
        }catch (t:Throwable){
            true
        }
    }

    /**
     * Missing or non-numeric values give 10000.
     */
    fun textMsgLengthLimit():Int{
        return try {
            (getFromData("textMsgLengthLimit","") as Double).toInt()
        }catch (t:Throwable){
            10000
        }
    }
    /**
     * One is subtracted after the fallback, so both paths are reduced: a configured 9.0 gives 8
     * and the default gives 99.
     */
    fun imgMsgMultiLimit():Int{
        return try {
            (getFromData("imgMsgMultiLimit","") as Double).toInt()
        }catch (t:Throwable){
            100
        }.minus(1)
    }

    /**
     * An empty or missing list allows every server. Otherwise an empty serverId or a "*" entry
     * disallows it, and a listed serverId is excluded; a non-list value allows it.
     */
    fun canLoginByOneKey(serverId:String):Boolean{
        try {
            val list = getFromData("aliauth","") as List<String>? ?: mutableListOf()
            if(list.isEmpty()) return true
            return if(serverId.isEmpty()) false else if(list.contains("*")) false else !list.contains(serverId)
        }catch (t:Throwable){
            return true
        }

    }

    /**
     * Both timestamps must be positive, so a zero or negative value, such as an expiry that was
     * never set, makes the answer false; the comparison is logged.
     */
    private fun isTimeAfter(time1: Long, time2: Long): Boolean {
        val isAfter = time1 > 0 && time2 > 0 && time1 > time2
        Log.d("AKCAppConfiguration","$time1|$time2|$isAfter")
        return isAfter
    }

    /**
     * Each surveillance key and IV accessor returns the configured string, or an empty string when
     * missing or not a String.
     */
    fun getSurveillanceKey1() = try{
        getFromData("surveillancekey1","") as String
    }catch (t:Throwable){
        ""
    }
    fun getSurveillanceIv1() = try{
        getFromData("surveillanceiv1","") as String
    }catch (t:Throwable){
        ""
    }

    fun getSurveillanceKey2() = try{
        getFromData("surveillancekey2","") as String
    }catch (t:Throwable){
        ""
    }
    fun getSurveillanceIv2() = try{
        getFromData("surveillanceiv2","") as String
    }catch (t:Throwable){
        ""
    }

    fun getSurveillanceKey3() = try{
        getFromData("surveillancekey3","") as String
    }catch (t:Throwable){
        ""
    }
    fun getSurveillanceIv3() = try{
        getFromData("surveillanceiv3","") as String
    }catch (t:Throwable){
        ""
    }

    fun getSurveillanceKey4() = try{
        getFromData("surveillancekey4","") as String
    }catch (t:Throwable){
        ""
    }
    fun getSurveillanceIv4() = try{
        getFromData("surveillanceiv4","") as String
    }catch (t:Throwable){
        ""
    }

    /**
     * The config holds seconds, returned as milliseconds: 2.5 gives 2500. A missing value gives
     * 1500 directly.
     */
    fun oneKeyApiOutTime(): Int {
        return (getFromData("aliauthot","") as Double?)?.let { (it * 1000).toInt() } ?: 1500
    }

    /**
     * An empty or missing list hides nothing; "*" hides on every server, otherwise only listed
     * servers; any error gives false.
     */
    fun hideForPutAway(serverId:String) = try{
        val list = getFromData("hide_put_away","") as List<String>? ?: mutableListOf()
        if(list.isEmpty()){
            false
        }else(list.contains("*") || list.contains(serverId))
    }catch (t:Throwable){
        false
    }

    /**
     * Missing value gives false; a non-Boolean value throws in the caller.
     */
    fun hideScan(): Boolean {
        return (getFromData("in-review","") as Boolean?) ?: false
    }
    fun interruptTLSInvalid(): Boolean {
        return (getFromData("interruptTLSInvalid","") as Boolean?) ?: false
    }

    fun newTopMessageProvider(): Boolean {
        return (getFromData("newTopMessageProvider","") as Boolean?) ?: true
    }

    /**
     * Missing or non-Boolean values give true; biometricEnable follows the same rule.
     */
    fun unableRosterRemove() = try{
        getFromData("unablerosterremove","") as Boolean
    }catch (t:Throwable){
        true
    }
    fun biometricEnable() = try{
        getFromData("biometricEnable","") as Boolean
    }catch (t:Throwable){
        true
    }

    /**
     * Missing or non-numeric values give 30.
     */
    fun preLoadSessionMsgSize() = try{
        (getFromData("pre_load_session_size","") as Double).toInt()
    }catch (t:Throwable){
        30
    }

    fun downloadDesktopPage(): String {
        return try {
            getFromData("download_desktop_page","") as String
        } catch (e: Throwable) {
            "https://pub.example/desktop-download.html"
        }
    }

    /**
     * The config is in minutes and is converted to milliseconds: 3 gives 180000. A missing value
     * becomes -1 minute, returned as -60000.
     */
    fun toAutoRateTime(): Long {
        val minute = try {
            (getFromData("auto_rate_minute","") as Double).toInt()
        }catch (t:Throwable){
            -1
        }
        return minute*60*1000L
    }

    fun canUpdateNodeForTest() = try{
        getFromData("canupdateNodesconfigInDebug","") as Boolean
    }catch (t:Throwable){
        false
    }

    fun canProxy() = try{
        getFromData("ProxyUseable","") as Boolean
    }catch (t:Throwable){
        true
    }

    /**
     * A null value returns the built-in list at once. Otherwise the value goes through a fastjson
     * round trip into a String list, and an empty serialization or any parse error also gives the
     * built-in list.
     */
    fun support_proxy_cloudfs_type(): List<String>? {
        val list1 = arrayListOf("", "", "")
        return try {
            val ret = getFromData("support_proxy_cloudfs_type","")?: return list1
            val s = JSON.toJSONString(ret)
            if (s == null || s.isEmpty()) return list1
            Log.e("AKCAppConfiguration","support_proxy_cloudfs_type s :" + s)
            JSON.parseArray(s, String::class.java)
        }catch (ex:Throwable){
            Log.d("AKCAppConfiguration","support_proxy_cloudfs_type:"+ex.message)
            ex.printStackTrace()
            return list1
        }
    }

    fun canInAppUpgrade(): Boolean {
        return (getFromData("in-app-upgrade","") as Boolean?) ?: true
    }

    /**
     * Missing values give 150*1000 = 150000, converted to Long.
     */
    fun all_sync_time_out(): Long {
        return try{
            getFromData("all_sync_time_out","") as Double
        }catch (e:Throwable){
            150*1000
        }.toLong()
    }

    /**
     * Missing or non-numeric values give 0.
     */
    fun forwardInterval(): Int {
        return try{
            getFromData("forwardInterval","") as Double
        }catch (e:Throwable){
            0
        }.toInt()
    }

    fun forwardMsgMultiLimit(): Int {
        return try{
            getFromData("forwardMsgMultiLimit","") as Double
        }catch (e:Throwable){
            100
        }.toInt()
    }

    fun back_to_v1_download_glide(): Boolean {
        return try{
            getFromData("back_to_v1_download_glide","") as Boolean
        }catch (e: Throwable){
            false
        }
    }
    fun back_to_v1_download(): Boolean {
        return try{
            getFromData("back_to_v1_download","") as Boolean
        }catch (e: Throwable){
            false
        }
    }

    /**
     * The configured value is re-serialized to JSON text. When it is missing, a built-in JSON
     * array with two host entries, each excluding fragments "/H5", is parsed instead. A parse
     * failure prints the stack trace and returns an empty list.
     */
    fun url_open_outside():MutableList<TargetedUrlInterceptor> {
        val ret = arrayListOf<TargetedUrlInterceptor>()
        try{
            val infoStr = getFromData("url_open_outside","")?.let{
                JSON.toJSONString(it)
            }?:"[{\n\t\t\"host\": \"report.example\",\n\t\t\"excludepath\": [],\n\t\t\"excludefragment\": [\"/H5\"]\n\t},\n\t{\n\t\t\"host\": \"report2.example\",\n\t\t\"excludepath\": [],\n\t\t\"excludefragment\": [\"/H5\"]\n\t}\n]"
            Log.e("AKCAppConfiguration","$infoStr")
            return JSON.parseArray(infoStr, TargetedUrlInterceptor::class.java)
        }catch (e:Throwable){
            e.printStackTrace()
        }
        return ret
    }

    /**
     * Missing value gives 30; a configured number is truncated.
     */
    fun authfallbackinterval(): Int {
        return (getFromData("authfallbackinterval","") as Double?)?.toInt() ?: 30
    }

    /**
     * The server id and the searched name are lowercased, but list entries are compared as stored,
     * so entries must be lowercase except the literal "ALL". An empty, missing or unreadable list
     * gives false.
     */
    fun checkCert(serverId:String):Boolean{
        try {
            val ret = getFromData("ignore_check_cert_list","") as List<String>? ?: mutableListOf<String>()
            if(ret.isNotEmpty()){
                return ret.contains(serverId.lowercase()) || ret.contains(AKApplication.searchedName.lowercase()) || ret.contains("ALL")
            }
        } catch (e: Throwable) {
        }
        return false
    }

    fun canIgnoreBackground(): Boolean {
        return (getFromData("can_ignore_back","") as Boolean?) ?: true
    }

    fun canLogForCrash(): Boolean {
        return try{
            (getFromData("canLogForCrash","") as Boolean)
        } catch (ex:Throwable){
            true
        }
    }
    /**
     * Both a missing value (through the elvis) and a non-String one (through the catch) give the
     * built-in prefix.
     */
    fun server_config_path_aliyun_perfix(): String {
        return try{
            (getFromData("server_config_path_aliyun_perfix","") as String?) ?:
            "https://config.example/configuration/server_config"
        } catch (ex:Throwable){
            "https://config.example/configuration/server_config"
        }
    }
    /**
     * Missing or non-String values give the mirror prefix; nodes_cf_config follows the same rule.
     */
    fun server_config_path_cf_perfix(): String {
        return try{
            getFromData("server_config_path_cf_perfix","") as String
        } catch (ex:Throwable){
            "https://config-mirror.example/configuration/server_config"
        }
    }
    fun nodes_cf_config(): String{
        return try{
            getFromData("nodes-cf-config","") as String
        } catch (ex:Throwable){
            "https://config-mirror.example/configuration/nodes_config"
        }
    }
    fun server_salt(): String{
        return try{
            getFromData("server_salt","") as String
        } catch (ex:Throwable){
            ""
        }
    }
    fun server_saltid(): String{
        return try{
            getFromData("server_saltid","") as String
        } catch (ex:Throwable){
            ""
        }
    }

    /**
     * Configured DoH is used only when DNS resolving and DoH are both enabled and doHServers
     * returns at least one server.
     */
    fun canUseConfiguredDoH(): Boolean{
        if(RemoteConfig.CanDnsResolve()&&RemoteConfig.doHUseable()){
            if(doHServers().isNotEmpty()){
                return true
            }
        }
        return false
    }
    fun supportAccountBlock(): Boolean {
        return try {
            getFromData("support_account_block","") as Boolean
        } catch (e: Throwable) {
            true
        }
    }

    fun supportAccountSelfDestruction(): Boolean {
        return try {
            getFromData("support_account_self_destruction","") as Boolean
        } catch (e: Throwable) {
            true
        }
    }

    /**
     * mtlsDateValidity is expected to return two dates, with the second used as the end of
     * validity. When it does not, the certificate counts as not expired.
     */
    fun mtlsIsExpires():Boolean{
            val validity = AkeyChatX509PrivateCA.mtlsDateValidity()
            if(validity != null && validity.size == 2 ){
                return isTimeAfter(TimeUtils.getRightTime(),validity[1].time)
            }
            return false
    }

    /**
     * Holds seconds, as mTLSIsValid multiplies it by 1000; 0 means not configured.
     */
    fun mtlsExpireat():Long{
        return (getFromData("mtls_expireat","") as Double?)?.toLong() ?: 0L
    }

    /**
     * Missing or null values give the built-in certificate URL.
     */
    fun mtlscert(): String {
        return (getFromData("mtlscert","") as String?)
            ?: "https://config.example/configuration/android_mtlscert_app"
    }

    /**
     * Checks whether the client certificate is valid for at least 15 more days, downloads a
     * replacement when it is not, and, if config asks to interrupt, shows a blocking dialog on the
     * top activity. It sleeps in loops, so the calling thread is held until config is loaded and,
     * in the interrupt case, until an activity is found.
     */
    @Throws(InterruptedException::class)
    fun mTLSIsValid():Boolean{
        // Waits with no timeout until loadRemoteConfig sets isConfiged, so interruptTLSInvalid,
        // mtlsExpireat and mtlscert read loaded values.
        while (!isConfiged){
            Thread.sleep((100))
        }
        Log.d("AKCAppConfiguration","checkmtls isConfiged:"+isConfiged)
        // An exception while reading the certificate is treated as having no validity, which makes
        // the method return true.
        val validity = try {
            AkeyChatX509PrivateCA.mtlsDateValidity()
        } catch (e: Throwable) {
            null
        }
        if(validity != null && validity.size == 2 ){
            // true while the certificate expires within 15 days
            var isExpired = isTimeAfter(TimeUtils.getRightTime() + 15*24*60*60*1000,if(mtlsExpireat() > 0)  mtlsExpireat() * 1000 else validity[1].time)
            if(isExpired){
                try {
                    val url = mtlscert()
                    Log.d("AKCAppConfiguration","checkmtls url:"+url)
                    // Fetches the replacement bundle with a 5000 timeout and parses it into a map
                    // with "meta" and "cert" sections.
                    val content = DownloadUtils.downloadText(buildConfigDownloadLogKey("",url), url, null, null, null, 5000)
                    val json = Gson().fromJson(content, Map::class.java) as Map<String, Any>?
                    Log.d("AKCAppConfiguration","checkmtls success:"+json?.keys)
                    // A null parse result makes !! throw, which the catch below handles, leaving
                    // isExpired true.
                    if(json!!.isNotEmpty()){
                        val meta = json["meta"] as Map<String,Any>
                        val cert = json["cert"] as Map<String,Any>
                        OneTimeCertData.kid = meta[""] as String
                        OneTimeCertData.share = meta["share"] as String
                        OneTimeCertData.iv = meta[""] as String
                        OneTimeCertData.pass = meta["pass"] as String
                        OneTimeCertData.cert = cert["cert"] as String
                        OneTimeCertData.key = cert["key"] as String
                        // The renewal counts only when all six fields are non-empty. Then they are
                        // saved; otherwise every field is reset to null so no partial set remains.
                        isExpired = OneTimeCertData.kid.isNullOrEmpty() ||
                                OneTimeCertData.share.isNullOrEmpty() ||
                                OneTimeCertData.iv.isNullOrEmpty() ||
                                OneTimeCertData.pass.isNullOrEmpty() ||
                                OneTimeCertData.cert.isNullOrEmpty() ||
                                OneTimeCertData.key.isNullOrEmpty()
                        if(!isExpired){
                            OneTimeCertData.save()
                        }else{
                            Log.e("AKCAppConfiguration","mtls update error")
                            OneTimeCertData.kid = null
                            OneTimeCertData.share = null
                            OneTimeCertData.iv = null
                            OneTimeCertData.pass = null
                            OneTimeCertData.cert = null
                            OneTimeCertData.key = null
                        }
                    }
                } catch (e: Exception) {
                    Log.e("AKCAppConfiguration","checkmtls e:"+e.message)
                }
                // The user is blocked only when the certificate is still expiring after the
                // renewal attempt and config requests interruption.
                if(isExpired && interruptTLSInvalid()) {
                    var activity: Activity? = null
                    // The first pass has no activity yet and only fetches the top one. The dialog
                    // is posted on a later pass, and the loop exits right after posting without
                    // waiting for the user's choice.
                    while (true) {
                        val current = activity
                        if (current != null && !current.isFinishing) {
                            Log.d("AKCAppConfiguration","checkmtls in activty:"+current)
                            current.runOnUiThread {
                                val akd = AKeyDialog(current)
                                akd.setTip(ResourceUtils.getString(current, R.string.mtls_expire_hint))
                                // Confirm asks the count server whether an upgrade applies to this
                                // device, build and server, and the answer chooses between the
                                // in-app updater and the app market.
                                akd.setPositiveButton(ResourceUtils.getString(current, R.string.confirm)
                                ) { _ ->
                                    val locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        LocaleList.getDefault()[0]
                                    } else {
                                        Locale.getDefault()
                                    }
                                    // Joins language and country with an underscore, e.g. "en_US".
                                    val mLanguage = locale.language + "_" + locale.country
                                    val enterpriseID =
                                        AppConfigManager.getInstance().mEnterpriseCfg.currentEnterpriseInfo?.enterpriseID
                                            ?: ""
                                    val ro = AppConfigManager.getInstance()
                                        .getPropValue("ro.product.manufacturer")
                                    // Prefers the manufacturer system property and falls back to
                                    // Build.BRAND; the value is uppercased with Locale.ROOT
                                    // further down.
                                    val manufacturer: String = if (ro == null || ro.isEmpty()) {
                                        Build.BRAND ?: ""
                                    } else {
                                        ro
                                    }
                                    val productType = "zenchat"
                                    //当前服务器注册uuid
                                    val serialNumber = AppConfigManager.getInstance().mLoginCfg.uuid

                                    val jsonObject = HashMap<String, String?>()
                                    jsonObject["current_version"] = AppConfigManager.getInstance().version
                                    jsonObject["product_type"] = productType
                                    jsonObject["device_system"] = "android"
                                    jsonObject["device_version"] = Build.VERSION.RELEASE
                                    jsonObject["device_language"] = mLanguage
                                    jsonObject["server_id"] = enterpriseID
                                    jsonObject["serial_number"] = serialNumber
                                    jsonObject["package_name"] = "com.example.chat".lowercase()
                                    val MANUFACTURER = manufacturer.uppercase(Locale.ROOT)
                                    jsonObject["manufacturer"] = MANUFACTURER
                                    AkeyApiClient(
                                        AppConfigManager.getCountServerURL(),
                                        false, false
                                    ).getAKAPI(10).getUpdateRole(jsonObject)
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(
                                            {
                                                // With returnCode 0 and a non-zero upgrade flag, the
                                                // in-app update dialog is used when the activity can
                                                // be mapped to an IBaseActivity. Every other
                                                // outcome, including a request error, opens the
                                                // market instead.
                                                if (it.returnCode == 0 && it.updateBean != null && it.updateBean.upgrade != 0) {
                                                    val baseActivity: IBaseActivity? = when (current) {
                                                        is IBaseActivity -> current
                                                        is OldActivity -> current.iBaseActivity
                                                        is ActivitySupport -> current.iBaseActivity
                                                        else -> null
                                                    }
                                                    if (baseActivity != null) {
                                                        val updateDialog = UpdateDialog(baseActivity)
                                                        // Existing observers for this activity are removed
                                                        // first, so repeated confirms do not stack
                                                        // observers. The cast requires the activity to be a
                                                        // LifecycleOwner.
                                                        UpdateManager.instance.getUpdateBeanLiveData()
                                                            .removeObservers(current as LifecycleOwner)
                                                        UpdateManager.instance.getUpdateBeanLiveData()
                                                            .observe(current as LifecycleOwner, Observer<UpdateBean> { bean ->
                                                                if (bean != null && bean.upgrade != 0 && !UpdateManager.instance.getHasShownAuto()) {
                                                                    updateDialog.init(false)
                                                                }
                                                            })
                                                        akd.dismiss()
                                                        updateDialog.startCheckVersion(true)
                                                        return@subscribe
                                                    }
                                                }
                                                AkeyChatUtils.goToMarket(current)
                                                akd.dismiss()
                                            }, {
                                                AkeyChatUtils.goToMarket(current)
                                                akd.dismiss()
                                            })

                                }
                                // Cancel finishes the activity, runs the application's exit
                                // preparation and stops the chat service.
                                akd.setNegativeButton(ResourceUtils.getString(current, R.string.cancel)
                                ) { _ ->
                                    akd.dismiss()
                                    current.finish()
                                    (current.application as AKApplication).doPreparedWorkBeforeExit(
                                        2,
                                        null
                                    )
                                    AkeyChatService.sendStopService(false, false, true)
                                }
                                // The dialog cannot be dismissed by tapping outside, so one of the
                                // two buttons must be chosen.
                                akd.setCanceledOnTouchOutside(false)
                                akd.show()
                            }
                            break
                        }
                        activity = AKApplication.getTopActivity()
                        // Polls every half second until a usable activity is in front.
                        if (activity == null || activity.isFinishing) Thread.sleep(500)
                    }
                }
                // Returns false only when the certificate is still expiring and
                // interruptTLSInvalid is on; every other path returns true.
                return !interruptTLSInvalid() || !isExpired
            }
        }
        return true
    }

    /**
     * Runs loadRemoteConfig on a background thread through anko's doAsync, so the caller returns
     * immediately and isConfiged becomes true later.
     */
    fun initConfig() {
        doAsync {
            loadRemoteConfig()
        }
    }

    /**
     * Schedules a banner download only while no earlier download has succeeded.
     */
    fun initHintConfig() {
        if(!hintConfigSuccess){
            doAsync {
                loadHintConfig()
            }
        }
    }

    private fun loadHintConfig(){
        try {
            // The configdebug switch in KeyValueDb selects the development banner file instead of
            // the production one.
            val config_debug: Boolean = KeyValueDb.KV().getBoolean("configdebug", false)
            var fileurl = "https://config.example/configuration/dev_app_banner.json"
            if (!config_debug) {
                fileurl = "https://config.example/configuration/app_banner.json"
            }
            Log.d("AKCAppConfiguration", "fileurl:$fileurl")
            // A null download returns without touching hintConfig or the success flag, so a later
            // initHintConfig tries again.
            val hintText = DownloadUtils.downloadText(buildConfigDownloadLogKey("banner",fileurl), fileurl, null, null, null, 3000)?:return
            Log.i("AKCAppConfiguration", "getFromHint is $hintText")
            if(hintConfig.isNotEmpty()) hintConfig.clear()
            hintConfig.putAll(Gson().fromJson(hintText, MutableMap::class.java) as MutableMap<String, Any>)
            hintConfigSuccess = true
        } catch (ex: Throwable) {
            Log.e("AKCAppConfiguration","bannner e:"+ex.message)
        }
    }

    /**
     * Reads a banner value. With forceCh the entry must be a list holding one text per language,
     * and the method returns the Chinese one or the other one depending on the current language.
     */
    fun getFromHint(key: String,forceCh:Boolean = false): Any? {
        try{
            if(forceCh){
                // Index 0 is used when the current language is Chinese, index 1 otherwise.
                val languageIndex = if (FileUtil.currentLanguageIsChinese(AkeyChatService.get())) 0 else 1
                Log.i("AKCAppConfiguration", "getFromHint ${hintConfig[key]}")
                // A non-list entry or a list that is too short throws, and the catch below turns
                // that into null.
                return (hintConfig[key] as List<*>)[languageIndex]
            }else{
                // For "action" and "type" a missing value reads as 0.0, the same Double type Gson
                // gives present numbers.
                if("action" == key || "type" == key){
                    hintConfig[key]?:return 0.0
                }
                return hintConfig[key]
            }
        }catch (e: Exception) {
            e.printStackTrace()
            Log.e("AKCAppConfiguration", "getFromHint failed key is $key${e.message}")
            return null
        }
    }

    /**
     * Without a configured value, the page is chosen by build flavor. The current time in
     * milliseconds is appended after "?" so every call yields a distinct URL.
     */
    fun getNotifyCheck(): String {
        val ret = (getFromData("notify-check","") as String?) ?: when{
            BuildFlavor.isFlavor("zenchat") -> "https://pub.example/notifyaccess.html"
            BuildFlavor.isFlavor("carrot") -> ""
            BuildFlavor.isFlavor("bonchat") -> "https://pub2.example/notify.html"
            BuildFlavor.isFlavor("orbiterp") -> "https://pub3.example/erp-notify.html"
            else -> "https://pub3.example/notifyaccess.html"
        }
        return ret+'?'+System.currentTimeMillis()
    }

    /**
     * Returns an empty string when no net-check page is configured, which makes loadRemoteConfig
     * skip that download.
     */
    fun getNetCheck(): String {
        return (getFromData("netcheck","") as String?) ?: ""
    }
    /**
     * The raw value is round-tripped through fastjson to map it into LanResourceData objects; any
     * failure prints the error and gives an empty list.
     */
    fun getLngPatch(): List<LanResourceData>? {
        return try{
            val patch = getFromData("lng_patch","")
            val string = JSON.toJSONString(patch)
            Log.e("AKCAppConfiguration","$string")
            JSON.parseArray(string,LanResourceData::class.java)
        }catch (ex:Throwable){
            Log.d("AKCAppConfiguration","NewLan lng_patch:"+ex.message)
            ex.printStackTrace()
            emptyList()
        }
    }

    /**
     * Same round trip as getLngPatch, into LanResourceDiffData objects.
     */
    fun getLngDiffPatch(): List<LanResourceDiffData>? {
        return try{
            val patch = getFromData("lng_diff_patch","")
            val string = JSON.toJSONString(patch)
            Log.e("AKCAppConfiguration","$string")
            JSON.parseArray(string,LanResourceDiffData::class.java)
        }catch (ex:Throwable){
            Log.d("AKCAppConfiguration","NewLan lng_patch:"+ex.message)
            ex.printStackTrace()
            emptyList()
        }
    }

    /**
     * The ossDebug switches read through getOverrideValue, so a top-level config key can set them
     * as well as the grouped data.
     */
    fun ossDebugFailDoHDownload(): Boolean = isDebugFlagOn("ossDebugFailDoHDownload")

    fun ossDebugFailSystemDnsDownload(): Boolean = isDebugFlagOn("ossDebugFailSystemDnsDownload")

    fun ossDebugFailServerProxyDownload(): Boolean = isDebugFlagOn("ossDebugFailServerProxyDownload")

    /**
     * Numbers and numeric strings are converted to Int; anything else, including a missing value,
     * gives 0.
     */
    fun ossDebugForceDownloadStage(): Int {
        return getOverrideValue("ossDebugForceDownloadStage").let { override ->
            when (override) {
                is Double -> override.toInt()
                is Int -> override
                is String -> override.toIntOrNull() ?: 0
                else -> 0
            }
        }
    }

    fun ossDebugForceNextSourceDownload(): Boolean = isDebugFlagOn("ossDebugForceNextSourceDownload")

    fun ossDebugSkipFirstSourceDownload(): Boolean = isDebugFlagOn("ossDebugSkipFirstSourceDownload")

    fun ossDebugForceReserveDownload(): Boolean = isDebugFlagOn("ossDebugForceReserveDownload")

    fun ossDebugCentProxyAllFail(): Boolean = isDebugFlagOn("ossDebugCentProxyAllFail")

    /**
     * Missing value gives an empty string; a non-String value throws in the caller.
     */
    fun ossDebugCentProxyNodeOverride(): String {
        return getOverrideValue("ossDebugCentProxyNodeOverride") as String? ?: ""
    }

    /**
     * True for Boolean true, for the strings "true" in any case or "1", and for non-zero numbers;
     * "yes" and every other value give false.
     */
    private fun isDebugFlagOn(key: String): Boolean {
        return try {
            when (val value = getOverrideValue(key)) {
                is Boolean -> value
                is String -> value.equals("true", ignoreCase = true) || value == "1"
                is Double -> value.toInt() != 0
                is Int -> value != 0
                else -> false
            }
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * Top-level keys are checked first, so a top-level value overrides the one inside "data".
     */
    private fun getOverrideValue(key: String): Any? {
        return config[key] ?: getFromData(key, "")
    }

    /**
     * Looks up config["data"][group][key]. It returns null when the key, the group or config is
     * empty, or when "data", the group or the key is missing. A "data" or group value that is not
     * a map throws ClassCastException, whose stack trace is printed before null is returned.
     */
    private fun getFromData(key: String, group: String): Any? {
        try {
            if (key.isEmpty() || group.isEmpty() || config.isEmpty()) {
                return null
            }
            if (config["data"] != null) {
                val configData = config["data"] as Map<String, Any>
                if (configData.containsKey(group)) {
                    val tmp = configData[group] as Map<String, Any>
                    if (tmp.containsKey(key)) {
                        return tmp[key]
                    } else {
                        return null
                    }
                } else {
                    return null
                }
            }
        } catch (ex: Throwable) {
            ex.printStackTrace()
        }
        return null
    }

    /**
     * Missing values give the built-in host; stats2 carries a host with a port.
     */
    fun stats(): String{
        return (getFromData("stats","") as String?) ?: "stats.example"
    }
    fun stats2(): String{
        return (getFromData("stats2","") as String?) ?: "stats2.example:7443"
    }

    /**
     * Missing or non-String values give the built-in country code URL.
     */
    fun getCountryDownloadUrl(): String{
        return try {
            getFromData("countrycodeconfig", "") as String
        } catch (ex: Throwable) {
            "https://config.example/config/countrycode.json"
        }
    }

    /**
     * Removes the first row whose second element is "86". The passed list must really be mutable
     * or remove throws; with no match, remove(null) leaves the list unchanged, and a row with
     * fewer than two elements throws.
     */
    fun remove86(list: List<List<String>>){
        val index = list.firstOrNull { element -> element[1] == "86" }
        (list as MutableCollection<List<String>?>).remove(index)
    }

    /**
     * Missing or non-Boolean values give true.
     */
    fun fileXmppRecoverEnable(): Boolean {
        return try {
            getFromData("enable_file_xmpp_recover", "") as Boolean
        } catch (e: Throwable) {
            true
        }
    }

    /**
     * Missing or non-numeric values give 10*60 = 600.
     */
    fun storage_circuit_breaker_timeout_seconds():Int{
        return try {
            (getFromData("storage_circuit_breaker_timeout_seconds","") as Double).toInt()
        } catch (e: Throwable) {
            10*60
        }
    }

    fun contacts_status_refresh() = try {
        getFromData("contacts_status_refresh", "") as Boolean
    } catch (e: Throwable) {
        true
    }

    /**
     * The config is in days: 7 gives 7*86400*1000 = 604,800,000 ms; a fractional value is
     * truncated before conversion.
     */
    fun clearCacheFileTime(): Long {
        return ((getFromData("clear_cache_time","") as Double?)?.toInt() ?: 7) * 86400 * 1000L
    }

    /**
     * The config is in seconds: the default 300 gives 300,000 ms.
     */
    fun leaveTime(): Long {
        return ((getFromData("leave_app_time","") as Double?)?.toLong() ?: 300L) * 1000L
    }

    /**
     * The config is in seconds: the default 86400 gives 86,400,000 ms.
     */
    fun pushCacheTime(): Long {
        return ((getFromData("push_token_refresh_time","") as Double?)?.toLong() ?: 86400L) * 1000L
    }

    /**
     * Missing or non-numeric values give 0.5.
     */
    fun longTimeForCrash(): Float {
        return try {
            (getFromData("longTimeForCrash","") as Double).toFloat()
        } catch (e: Throwable) {
            0.5f
        }
    }

    /**
     * Missing or non-numeric values give 0.
     */
    fun lowRamSize(): Int {
        return try {
            getFromData("low_ram_size","") as Double
        } catch (e: Throwable) {
            0
        }.toInt()
    }

    fun m5m(): String {
        return (getFromData("","") as String?) ?: "node.example"
    }

    fun openapisecret(): String {
        return (getFromData("openapisecret_new","") as String?) ?: ""
    }

    /**
     * Missing values give the built-in node configuration URL.
     */
    fun ossFile(): String {
        return (getFromData("nodes-config","") as String?)
            ?: "https://config.example/configuration/nodes_config"
    }

    fun refreshMsgWhenReconnect(): Boolean {
        return try {
            getFromData("refreshMsgWhenReconnect","") as Boolean
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * Compiles the configured regular expression; an invalid pattern throws
     * PatternSyntaxException, which the catch turns into Android's EMAIL_ADDRESS pattern, as it
     * does for a missing value.
     */
    fun registEmailRegEx(): Pattern {
        return try {
            (getFromData("registEmailRegEx","") as String?)?.let { Pattern.compile(it) } ?: Patterns.EMAIL_ADDRESS
        } catch (e: Throwable) {
            Patterns.EMAIL_ADDRESS
        }
    }

    /**
     * The config is in hours and is converted to milliseconds: 2 gives 2*1000*60*60 = 7,200,000,
     * the same as the fallback.
     */
    fun stopFrontTaskTime(): Long {
        return try {
            (getFromData("stopfronttask","") as Double).toLong() * 1000 * 60 * 60
        } catch (e: Throwable) {
            7200000L
        }
    }

    fun update_nodes_ossapi_enable(): Boolean {
        return try {
            getFromData("update_nodes_ossapi_enable","") as Boolean
        } catch (e: Throwable) {
            true
        }
    }

    fun upload_valid_check(): Boolean {
        return try {
            getFromData("upload_valid_check","") as Boolean
        } catch (e: Throwable) {
            true
        }
    }


    /**
     * Logs both the default and the configured value, then returns the configured string when it
     * is present.
     */
    fun oss():String{
        val default = "oss.example" + ":20443"
        val online = getFromData("", "")
        Log.debug("AKCAppConfiguration", "oss default:$default,online:$online")
        return (online as String?) ?: default
    }
    fun ossIp():String{
        return (getFromData("", "") as String?) ?: ""
    }
    fun ossNew():String{
        val online = getFromData("", "")
        Log.debug("AKCAppConfiguration", "oss-new default:gateway.example,online:$online")
        return (online as String?) ?: "gateway.example"
    }
    fun ossIpNew():String{
        return (getFromData("", "") as String?) ?: ""
    }

    /**
     * Pairs the text with HTTP_OK only when it is non-empty, and with -1 otherwise. An exception
     * is logged and gives (-1, null), so callers never see it thrown.
     */
    private fun downloadConfigText(logKey: String, url: String): Pair<Int, String?> {
        return try {
            val text = DownloadUtils.downloadText(logKey, url, null, null, null, 600000)
            Pair(if (text != null && text.isNotEmpty()) HttpURLConnection.HTTP_OK else -1, text)
        } catch (e: Throwable) {
            AkeyChatUtils.logException(e)
            Pair(-1, null)
        }
    }

    /**
     * Runs in order: merge the cached config, download and swap in the fresh one, persist,
     * initialise OSS hosts, set isConfiged, then fetch the net-check page and country codes. The
     * language patches come last, under the canDealLan flag.
     */
    private fun loadRemoteConfig(){
        try {
            // The cached copy from the previous run is merged first, so accessors have values even
            // when the download below fails.
            val conf = KeyValueDb.KV().getString("AKCAppConfiguration1","")!!
            if (conf.isNotEmpty()) {
                val cached = Gson().fromJson(conf, MutableMap::class.java) as MutableMap<String, Any>?
                if(cached!!.isNotEmpty()) config.putAll(cached)
            }
            val config_debug: Boolean = KeyValueDb.KV().getBoolean("configdebug", false)
            // The file name contains the app's big version, and the configdebug switch picks the
            // development folder instead of the production one.
            val fileurl = "https://config.example" + if (config_debug) {
                "/apollodev/android_app_" + AppConfigManager.getInstance().bigVersion + ".json"
            } else {
                "/apollo/android_app_" + AppConfigManager.getInstance().bigVersion + ".json"
            }
            Log.d("AKCAppConfiguration", "fileurl:$fileurl")
            val configText = downloadConfigText(buildConfigDownloadLogKey("apollo",fileurl), fileurl).second
            // A null download keeps the cached values, and an empty parsed map is ignored as well.
            if(configText != null){
                Log.debug("AKCAppConfiguration", "config length:${configText.length}")
                val data = Gson().fromJson(configText, MutableMap::class.java) as MutableMap<String, Any>?
                if(data!!.isNotEmpty()) {
                    // Swapped in whole, so readers on other threads never see it emptied.
                    config = LinkedHashMap(data)
                }
            }
            // Persists whatever config now holds, fresh or cached, so the next start has a copy to
            // begin with.
            KeyValueDb.KV().putString("AKCAppConfiguration1", Gson().toJson(config))
            // Runs only after config holds the downloaded or cached values.
            HttpURLTools.initOssServerHosts(null)

            // Set before the secondary downloads, so threads waiting in mTLSIsValid continue
            // without waiting for the net-check or country data.
            isConfiged = true

            val urlpath = getNetCheck()
            val defPath: String = FileUtil.getGlobalCachePath() + FileUtil.getFileName(urlpath)
            val file = File(defPath)
            Log.debug("AKCAppConfiguration", "save path is $defPath,\n ${FileUtil.getGlobalCachePath() + FileUtil.getFileName(urlpath)}")
            // The page is downloaded only when a net-check URL is configured, and it is stored in
            // the global cache path under the file name taken from that URL.
            if (urlpath.isNotEmpty()) {
                // The saved page's text is handed on, so that AppConfigManager keeps it.
                val page = Ref.ObjectRef<String>()
                val netCheckObserver = NetCheckDownloadObserver(file, page)
                FileDownloader(urlpath, object : FileDownloader.DownloadFileListener {
                    override fun onProgress(progress: Int) {
                    }
                    override fun onFailed() {
                    }
                }).startDownloadFile(file,object : io.reactivex.Observer<RichResponseInfo<ResponseBody>> {
                    override fun onSubscribe(d: Disposable) {
                    }

                    override fun onNext(t: RichResponseInfo<ResponseBody>) {
                        // Writes the body to the file first, then reads the saved text into page,
                        // and only then forwards the response to NetCheckDownloadObserver.
                        AkeyChatUtils.saveFile(t.responseBody.byteStream(), file.absolutePath, t.contentLength)
                        page.element = file.readText()
                        netCheckObserver.onNext(t)
                    }

                    // Errors are logged and passed on to the same observer, so it sees failures as
                    // well as successes.
                    override fun onError(e: Throwable) {
                        Log.e("AKCAppConfiguration", "save errror $file${e.message}")
                        netCheckObserver.onError(e)
                    }

                    override fun onComplete() {
                        Log.debug("AKCAppConfiguration", "save over ${file.length()}")
                    }

                })
            }
            val countryUrl = getCountryDownloadUrl()
            run {
                Log.d("AKCAppConfiguration", "countryUrl:$countryUrl")
                // Country data is fetched with a 3000 timeout; a null result skips the update and
                // leaves earlier country data in place.
                val content = DownloadUtils.downloadText(buildConfigDownloadLogKey("country",countryUrl), countryUrl, null, null, null, 3000)
                if (content != null) {
                    val json = JSON.parseObject(content)
                    Log.debug("AKCAppConfiguration", "country json is $json")
                    json?.let {
                        // every entry must be a list of string lists
                        for (value in it.values) {
                            // Because of erasure this cast only checks that each value is a list.
                            // A non-list throws ClassCastException, which the outer catch handles,
                            // and setCountryBean is then not called.
                            value as MutableList<MutableList<String>>
                        }
                        AppConfigManager.getInstance().setCountryBean(json)
                    }
                }
            }
        }catch (err:Exception){
            Log.e("AKCAppConfiguration","${err.message}")
            // isConfiged is still set on failure so threads waiting on it are not stuck forever.
            isConfiged = true
        }
        Log.d("AKCAppConfiguration", "canDeal:${canDealLan}")
        var i = 0
        // Waits up to 30 one-second sleeps for another run to finish. If the flag is still taken,
        // this run returns and leaves the patches to the run in progress.
        while (!canDealLan && i < 30){
            i++
            try {
                Thread.sleep(1000)
            } catch (e: Throwable) {
            }
        }
        if (!canDealLan) {
            return
        }
        try {
            // Marks the patch phase as busy; it is released at the end even if the patch code
            // throws.
            canDealLan = false
            val lngPatch = getLngPatch()
            val currentLocale = LocaleManager.getInstance(null).currentLocale
            val bigVersion = AppConfigManager.getInstance().bigVersion
            Log.d("AKCAppConfiguration", "NewLan lngPatch:${lngPatch?.isEmpty()}")
            if (lngPatch != null && lngPatch.isNotEmpty()) {
                var needInitResource = false
                lngPatch.forEach { ap ->
                    Log.i("AKCAppConfiguration", "$ap")
                    val old = AppConfigManager.getInstance().lanResourceDatas.find { it.lng_code == ap.lng_code }
                    // Only languages that are new or whose hash changed are downloaded; an
                    // unchanged hash skips the entry.
                    if(old == null || old.hash != ap.hash){
                        val downloaded = downloadLanResource(ap.lng_resource, FileUtil.getLangResourceFilePathN(ap.lng_code, AkeyChatService.get(), bigVersion))
                        if (!downloaded) {
                            Log.e("AKCAppConfiguration", "NewLan downloadLanResource failed")
                            // return@forEach skips only this entry; the remaining entries are
                            // still processed and entries saved earlier stay saved.
                            return@forEach
                        }
                        // The OEM resource is fetched only when one is given. Its failure skips
                        // the entry after the main file has already been written, but before the
                        // metadata is updated.
                        if(ap.lng_resource_oem.isNullOrEmpty().not()){
                            val retOem = downloadLanResource(ap.lng_resource_oem, FileUtil.getLangResourceFilePathO(ap.lng_code, AkeyChatService.get(), bigVersion))
                            if (!retOem) {
                                Log.e("AKCAppConfiguration", "NewLan downloadLanResource oem failed")
                                return@forEach
                            }
                        }
                        // An existing language entry is replaced in place and a new one is
                        // appended, and the list is saved after each change.
                        if(old != null){
                            val index = AppConfigManager.getInstance().lanResourceDatas.indexOfFirst { it.lng_code == ap.lng_code }
                            if(index != -1) AppConfigManager.getInstance().lanResourceDatas[index] = ap
                        }else{
                            AppConfigManager.getInstance().lanResourceDatas.add(ap)
                        }
                        AppConfigManager.getInstance().saveLanResourceData()
                        needInitResource = true
                    }
                }
                // Resources are reinitialised once after all entries, and only when at least one
                // was updated.
                if(needInitResource){
                    AppConfigManager.getInstance().setLanResourceDatas(AppConfigManager.getInstance().getLanResourceDatas())
                    AKApplication.languageResources.reInit(currentLocale)
                }
            }
            // Diff patches follow the same hash-and-download scheme with a single resource file
            // per language.
            val lngPatchDiff = getLngDiffPatch()
            Log.d("AKCAppConfiguration", "NewLan lngPatch:${lngPatchDiff?.isEmpty()}")
            if (lngPatchDiff != null && lngPatchDiff.isNotEmpty()) {
                var needInitResource = false
                lngPatchDiff.forEach { ap ->
                    Log.i("AKCAppConfiguration", "$ap")
                    val old = AppConfigManager.getInstance().lanResourceDiffDatas.find { it.lng_code == ap.lng_code }
                    if(old == null || old.hash != ap.hash){
                        val downloaded = downloadLanResource(ap.lng_diff_resource, FileUtil.getLangResourceFilePathD(ap.lng_code, AkeyChatService.get(), bigVersion))
                        if (!downloaded) {
                            Log.e("AKCAppConfiguration", "NewLan downloadLanResource failed")
                            return@forEach
                        }
                        if(old != null){
                            val index = AppConfigManager.getInstance().lanResourceDiffDatas.indexOfFirst { it.lng_code == ap.lng_code }
                            if(index != -1) AppConfigManager.getInstance().lanResourceDiffDatas[index] = ap
                        }else{
                            AppConfigManager.getInstance().lanResourceDiffDatas.add(ap)
                        }
                        AppConfigManager.getInstance().saveLanResourceDiffData()
                        needInitResource = true
                    }
                }
                if(needInitResource){
                    AppConfigManager.getInstance().setLanResourceDiffDatas(AppConfigManager.getInstance().getLanResourceDiffDatas())
                    AKApplication.languageResources.reInitDiff(currentLocale)
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            Log.e("AKCAppConfiguration", "NewLan init LanResource failed,e is ${e.message}")
        }
        // Releases the flag after both phases, including after an exception inside the try.
        canDealLan = true
    }

    /**
     * Returns true only when the download reports HTTP_OK and a non-empty second value. An empty
     * savePath returns false before any download starts.
     */
    fun downloadLanResource(url: String, savePath: String): Boolean {
        var success = false
        Log.i("AKCAppConfiguration", "NewLan Downloading file from $url$savePath")
        if (savePath.isEmpty()) {
            return false
        }
        val downResult = DownloadUtils.downloadToFile(buildConfigDownloadLogKey("",url), url, savePath, null, null, null, 5000)
        if (downResult.first == HttpURLConnection.HTTP_OK) {
            if (downResult.second?.isNotEmpty()?:false) {
                success = true
            }
        }
        if(!success){
            Log.i("AKCAppConfiguration", "Error downloading file: url=$url")
        }
        return success
    }

    fun oldauthfallbackenable(): Boolean {
        return (getFromData("oldauthfallbackenable", "") as Boolean?) ?: true
    }

    /**
     * On a List the unchecked cast always succeeds because of erasure, so element types are not
     * verified here. Any non-list value throws IllegalArgumentException, which doHServers catches.
     */
    private fun Any.toServerList(): List<String> {
        if (this is List<*>) {
            @Suppress("UNCHECKED_CAST")
            return this as? List<String> ?: throw IllegalArgumentException("invalid doh_servers")
        }
        throw IllegalArgumentException("invalid doh_servers")
    }

    /**
     * Requires a map with a non-blank url and sha256; the sha256 is trimmed and lowercased, and
     * anything missing gives null.
     */
    private fun parseResource(raw: Any?): CaptchaHtmlResource? {
        val map = raw as? Map<*, *> ?: return null
        val url = map["url"]?.toString()?.trim().orEmpty()
        val sha256 = map["sha256"]?.toString()?.trim().orEmpty().lowercase()
        return if (url.isBlank() || sha256.isBlank()) {
            null
        } else {
            CaptchaHtmlResource(url = url, sha256 = sha256)
        }
    }

    /**
     * Numbers count as true when non-zero. Strings "1", "true" and "yes" give true, and "0",
     * "false" and blank give false, after trimming and lowercasing; any other string or type gives
     * the default.
     */
    private fun getBoolean(key: String, group: String, defaultValue: Boolean): Boolean {
        val raw = getFromData(key, group) ?: return defaultValue
        return when (raw) {
            is Boolean -> raw
            is Number -> raw.toInt() != 0
            is String -> {
                when (raw.trim().lowercase()) {
                    "1", "true", "yes" -> true
                    "0", "false", "" -> false
                    else -> defaultValue
                }
            }
            else -> defaultValue
        }
    }

    /**
     * Converts numeric types or a numeric string to Int, truncating fractions, so 2.9 gives 2.
     * Zero, negatives, "abc" and other types all give the default.
     */
    private fun getInt(key: String, group: String, defaultValue: Int): Int {
        val raw = getFromData(key, group) ?: return defaultValue
        return when (raw) {
            is Int -> raw
            is Long -> raw.toInt()
            is Float -> raw.toInt()
            is Double -> raw.toInt()
            is String -> raw.toIntOrNull()
            else -> null
        }?.takeIf { it > 0 } ?: defaultValue
    }

    /**
     * The value is converted to a string and trimmed, so a whitespace-only value becomes empty and
     * the default is returned.
     */
    private fun getString(key: String, group: String, defaultValue: String): String {
        val raw = getFromData(key, group)?.toString()?.trim()
        return raw.takeUnless { it.isNullOrEmpty() } ?: defaultValue
    }

    /**
     * Accepts a JSON array or a bracketed comma-separated string such as "[a.com, b.com]". Blank
     * entries are dropped after trimming, and an empty result gives the default list.
     */
    private fun getStringList(key: String, group: String, defaultValue: List<String>): List<String> {
        val raw = getFromData(key, group) ?: return defaultValue
        val values = when (raw) {
            is List<*> ->
                raw.mapNotNull { it?.toString()?.trim() }
            is String ->
                raw.trim()
                    .removePrefix("[")
                    .removeSuffix("]")
                    .split(",")
                    .map { it.trim().trim() }
            else -> emptyList()
        }.filter { it.isNotBlank() }
        return values.ifEmpty { defaultValue }
    }

    /**
     * Validated captcha page setup returned by captchaHtmlProviderConfig: three resources plus a
     * non-blank version, all required.
     */
    data class CaptchaHtmlProviderConfig(
        val page: CaptchaHtmlResource,
        val bridge: CaptchaHtmlResource,
        val qwebChannel: CaptchaHtmlResource,
        val version: String,
    )

    /**
     * One downloadable resource with its url and its lowercased sha256, both non-blank when built
     * by parseResource.
     */
    data class CaptchaHtmlResource(
        val url: String,
        val sha256: String,
    )
}
