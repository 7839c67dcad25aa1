/*
 * Drives in-app upgrades as a single shared instance. checkUpdate sends device and version data to
 * the update API, stores the returned UpdateBean in LiveData and fills a filtered list of download
 * URLs. startApkDownloadTask then either reuses a local APK whose MD5 matches or calls
 * startDownload, which resumes a ranged download from a random URL, dropping URLs that fail. Once
 * the file is complete, ensureUpdate checks MD5, size and package name before EnsureUpdateObserver
 * opens the installer. Every step reads the LiveData value, so a successful check must come first,
 * and completeOperation gets type 1 for no physical network and 0 for other download failures.
 */
package ak.im.sdk.manager

import ak.im.R
import ak.im.module.AKStrException
import ak.im.module.UpdateBean
import ak.im.module.UpdateResult
import ak.im.ui.activity.BaseActivityView
import ak.im.utils.AkeyChatUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.FileUtil
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import ak.im.utils.StringResUtils
import ak.im.utils.UrlRegex
import ak.retrofit.ResumableDownloader
import ak.retrofit.RetryWithDelay
import ak.view.AKeyPGDialog
import android.os.Build
import android.os.LocaleList
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import event.ToastEventFactory
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit
import app.util.NetworkUtils
import app.util.RemoteConfig
import digest.HashUtil
import okhttp3.ResponseBody
import api.AkeyApiClient
import retrofit2.Response
import observer.BaseObserver
import progress.ProgressListener

class UpdateManager private constructor() {

    /**
     * Created lazily; holds null until a check succeeds or after clearUpdateBean, and every path
     * builds the APK file name from this bean's productType and targetVersion.
     */
    private val _updateBeanLiveData : MutableLiveData<UpdateBean> by lazy { MutableLiveData<UpdateBean>() }

    /**
     * Volatile so isDownloading sees writes from any thread; inside this class only
     * setDownloading(false) is called, on each path that ends an attempt.
     */
    @Volatile
    private var downloading : Boolean = false

    /**
     * Reset to false on every successful check.
     */
    @Volatile
    private var hasShownAuto = false

    /**
     * Limits automatic retries after 5xx replies: it goes 0→1 and 1→2 with a new request each
     * time, and at 2 no retry happens, so three requests at most; a success resets it.
     */
    private var retryCount = 0

    /**
     * Lets a single remaining URL be retried once after a short body; the second short result
     * gives up and clears it again.
     */
    private var onlyOneUrlRetried = false


    private object InstanceHolder { val INSTANCE = UpdateManager() }

    companion object {
        val instance : UpdateManager by lazy { InstanceHolder.INSTANCE}

        /**
         * A null body writes nothing; whether the file already exists is passed on, which pairs
         * with the range offset startDownload takes from the file's length.
         */
        private fun writeResponseToFile(file: File, response: Response<ResponseBody>) {
            response.body()?.let {
                FileUtil.write(file, it.byteStream(), file.exists())
            }
        }
    }

    /**
     * Stores the current LiveData value, which may be null, through AppConfigManager;
     * EnsureUpdateObserver calls it just before the installer opens.
     */
    internal fun cacheUpdateBean() {
        AppConfigManager.getInstance().cacheUpdateStrategy(getUpdateBeanLiveData().value)
    }
    /**
     * Refilled only by a successful check; startDownload removes entries that fail, so the list
     * shrinks across attempts.
     */
    private val downloadUrls : MutableList<String> = mutableListOf()

    fun getUpdateBeanLiveData() : LiveData<UpdateBean> {
        return getMutableUpdateBeanLiveData()
    }

    fun checkUpdate(manual: Boolean, dialog: AKeyPGDialog?) {
        checkUpdate(manual,dialog,"")
    }
    fun checkUpdate(manual: Boolean,dialog: AKeyPGDialog?,tempServerId:String) {
        // When in-app upgrade is disabled, nothing is requested and no callback or dialog
        // dismissal happens.
        if (!RemoteConfig.canInAppUpgrade())
            return
        var local : Locale
        // On API 24 and up the user's first preferred locale is used; the value sent is language
        // and country, for example "en_US".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            local = LocaleList.getDefault()[0]
        } else {
            local = Locale.getDefault()
        }
        val locale = local.language + "_" + local.country
        // Empty when no enterprise is current, which later marks the returned bean as a global
        // role.
        val serverId = AppConfigManager.getInstance().getmEnterpriseCfg().currentEnterpriseInfo?.enterpriseID?:""
        var manufacturer = AppConfigManager.getInstance().getPropValue("ro.product.manufacturer")?:""
        if (manufacturer.isEmpty()){
            // Falls back to Build.BRAND when the system property is missing or empty; the result
            // is sent upper-cased.
            manufacturer = Build.BRAND ?: ""
        }
        Log.d("UpdateManager", "current serverId: $serverId")
        val data = hashMapOf(
                "current_version" to AppConfigManager.getInstance().getVersion(),
                "product_type" to "zenchat",
                "device_system" to "android",
                "device_version" to Build.VERSION.RELEASE,
                "device_language" to locale,
                "server_id" to if (tempServerId.isNotEmpty()) tempServerId else serverId,
                "serial_number" to AppConfigManager.getInstance().getmLoginCfg().uuid,
                "package_name" to "com.anxinim.zenchat".lowercase(Locale.ROOT),
                "manufacturer" to manufacturer.uppercase(Locale.ROOT)
        )
        // The request runs on io, and results come back on the main thread because LiveData.value
        // may only be assigned there.
        val apiClient = AkeyApiClient(AppConfigManager.getCountServerURL(),false,false)
                apiClient.getAKAPI(10)
                .getUpdateRole(data)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<UpdateResult>() {
                    override fun onNext(t: UpdateResult) {
                        if (t.returnCode == 0) {
                            retryCount = 0
                            setHasShownAuto(false)
                            val info = t.updateBean
                            info?.lastVersion = AppConfigManager.getInstance().getVersion()
                            // Uses the enterprise id, not tempServerId, so a temporary server id
                            // never changes the global-role flag.
                            t.updateBean?.isGlobalRole = !(serverId.isNotEmpty())
                            getMutableUpdateBeanLiveData().value = t.updateBean
                            t.updateBean?.let {
                                this@UpdateManager.downloadUrls.clear()
                                // The URL list is replaced only when a bean is present; entries
                                // that fail URL_PATTERN, such as an empty string, are dropped.
                                this@UpdateManager.downloadUrls.addAll(it.packageUrl.filter { url->
                                    UrlRegex.URL_PATTERN.matcher(url).find()
                                })
                            }
                            Log.i("UpdateManager", "check update succeed, info:" + t.updateBean)
                            // A missing or zero upgrade field on a manual check shows the "latest
                            // version" toast.
                            if ((t.updateBean?.upgrade ?: 0) == 0 && manual) {
                                EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(StringResUtils.getStrByResId(R.string.is_latest_version)))
                            }
                        } else {
                            Log.w("UpdateManager", "check update error," + "times:" +  (retryCount + 1) + " is manual check:" + manual + ", message:" + t.description)
                            if (manual) {
                                if (getMutableUpdateBeanLiveData().value != null && getMutableUpdateBeanLiveData().value?.isGlobalRole == true) {
                                    // Assigning the same value again notifies observers with the
                                    // cached global-role bean, so a manual check still shows it
                                    // instead of the error toast.
                                    getMutableUpdateBeanLiveData().value = getMutableUpdateBeanLiveData().value
                                } else {
                                    EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(StringResUtils.getStrByResId(R.string.version_update_get_role_error)))
                                }
                            }
                            else if (t.returnCode in 500..599 && retryCount < 2) {
                                retryCount++
                                checkUpdate(manual, dialog, tempServerId)
                            }
                        }
                    }

                    override fun onComplete() {
                        super.onComplete()
                        // The dialog is dismissed on completion, and on error only for manual
                        // checks.
                        dialog?.dismiss()
                    }
                    override fun onError(e: Throwable) {
                        super.onError(e)
                        // Raises the counter the 5xx path reads but sends no new request.
                        retryCount++
                        Log.w("UpdateManager", "check update error, is manual check:" + manual + ", message:" + e.message)
                        if (manual) {
                            if (getMutableUpdateBeanLiveData().value != null && getMutableUpdateBeanLiveData().value?.isGlobalRole == true) {
                                getMutableUpdateBeanLiveData().value = getMutableUpdateBeanLiveData().value
                            } else {
                                EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(StringResUtils.getStrByResId(R.string.version_update_get_role_error)))
                            }
                            dialog?.dismiss()
                        }

                    }
                })
    }

    /**
     * Emits true only when the server MD5 equals the computed MD5; if hashing throws,
     * Observable.create delivers it as onError, which startApkDownloadTask treats as a corrupt
     * file.
     */
    private fun checkDownloadedMd5(update : UpdateBean, listener: ObservableEmitter<Boolean>) {
        val localApkFilePath = getLocalApkFilePath(update.productType + "_" + update.targetVersion)
        val md5 = HashUtil.calculateMD5(File(localApkFilePath))
        Log.d("UpdateManager", "real md5: $md5, server md5: ${update.md5}")
        listener.onNext(update.md5 == md5)
        listener.onComplete()
    }

    fun isTargetVersionDownloaded(updateBean: UpdateBean) :Observable<Boolean> {
        return Observable.create {
            checkDownloadedMd5(updateBean,it)
        }
    }

    /**
     * Returns silently when there is no bean. The checks run in map on io, and a thrown
     * AKStrException reaches EnsureUpdateObserver.onError with code 2 or 4, after the file is
     * deleted so the next download starts from zero.
     */
    fun ensureUpdate(activity : BaseActivityView, manual : Boolean = false,
                         completeOperation : (error : String, type : Int) -> Unit) {
        val update = getUpdateBeanLiveData().value ?: return
        Observable.just(getUpdateBeanLiveData().value)
                .map {
                    val localApkFilePath = getLocalApkFilePath(update.productType + "_" + update.targetVersion)
                    val md5 = HashUtil.calculateMD5(File(localApkFilePath))
                    Log.d("UpdateManager", "real md5: $md5, server md5: ${update.md5}")
                    // A file of 1024 bytes or less counts as broken even if the hashes match.
                    if (update.md5 != md5 || File(localApkFilePath).length() <= 1024) {
                        FileUtil.deleteFile(localApkFilePath)
                        throw AKStrException(ResourceUtils.getString(activity, R.string.apk_is_broken), 2)
                    }
                    val appPackageName = "com.anxinim.zenchat"
                    val packageNameFromApk = AkeyChatUtils.getPackageNameFromApk(File(localApkFilePath).path)
                    Log.i("UpdateManager", "packageNameFromApk is " + packageNameFromApk + " ，self is " + appPackageName)
                    // Compared without regard to case; a mismatch gives error code 4, which shows
                    // the package alert.
                    if (!appPackageName.equals(packageNameFromApk, true)){
                        FileUtil.deleteFile(localApkFilePath)
                        throw AKStrException(ResourceUtils.getString(activity, R.string.package_not_same),4)
                    }
                    update
                }
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(EnsureUpdateObserver(completeOperation, activity, manual, this))
    }
    private fun startDownload(file: File,
                                          activity: BaseActivityView,
                                          listener : ProgressListener,
                                          alreadyDownloadedLength : (value : Long) -> Unit,
                                          completeOperation: (error: String, type: Int) -> Unit) {
        // With no URLs left, the callback gets type 0 and the flag is cleared.
        if (downloadUrls.isEmpty()) {
            completeOperation("", 0)
            setDownloading(false)
            return
        }
        // The resume offset is the local file's length: 4096 bytes on disk gives the header
        // "bytes=4096-".
        val downloadedLength = file.length()
        alreadyDownloadedLength.invoke(downloadedLength)
        // The chosen index is kept so every failure handler removes the same entry that was tried.
        val randomIndex =  (0 until downloadUrls.size).random()
        var downloadUrl = downloadUrls[randomIndex]
        Log.i("UpdateManager", "randomIndex: $randomIndex, download url:$downloadUrl, all urls: $downloadUrls")
        // Empty entries are removed and another is picked; this ends because the list shrinks each
        // time.
        if (downloadUrl.isEmpty()) {
            Log.w("UpdateManager", "current url is empty, re choose.")
            downloadUrls.removeAt(randomIndex)
            startDownload(file,  activity, listener, alreadyDownloadedLength, completeOperation)
            return
        }
        // Exactly one trailing slash is trimmed.
        if ("/" == downloadUrl.last().toString()) {
            downloadUrl = downloadUrl.substring(0 until downloadUrl.length -1)
        }
        val downloader = ResumableDownloader(downloadUrl, listener)
        Log.d("dev", "断点续传：bytes=${downloadedLength}-")
        // resume from the bytes already written to the local file
        downloader.startDownloadFile("bytes=${downloadedLength}-")
                .retryWhen(RetryWithDelay(3, 10000))
                .observeOn(Schedulers.io())
                .doOnNext {
                    writeResponseToFile(file, it)
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseObserver<Response<ResponseBody>>() {
                    override fun onError(e: Throwable) {
                        setDownloading(false)
                        downloader.removeCurrentProcessInterceptor()
                        e.printStackTrace()
                        Log.w("UpdateManager", e.toString())
                        // With no physical network the callback gets type 1; otherwise another URL
                        // is tried while more than one remains, else type 0 with the error
                        // message.
                        if (NetworkUtils.isNetWorkAvailableInPhysical()) {
                            if (downloadUrls.size > 1) {
                                Log.d("UpdateManager", "url error, so we choose an other url to download, error url:${downloadUrls[randomIndex]}")
                                downloadUrls.removeAt(randomIndex)
                                Log.i("UpdateManager", "lefted url:$downloadUrls")
                                startDownload(file,  activity, listener, alreadyDownloadedLength, completeOperation)
                            }
                            else {
                                completeOperation(e.message.toString(), 0)
                            }
                        } else {
                            completeOperation(e.message.toString(), 1)
                        }
                    }

                    override fun onComplete() {
                        Log.i("UpdateManager", "download apk over")
                        setDownloading(false)
                    }

                    override fun onNext(t: Response<ResponseBody>) {
                        Log.d("UpdateManager", "code:${t.code()}, msg:${t.message()}")
                        setDownloading(false)
                        downloader.removeCurrentProcessInterceptor()
                        Log.w("UpdateManager", "download apk on next")
                        // A non-success HTTP code drops this URL and retries on the path rebuilt
                        // from the current bean, falling back to the given file if the bean was
                        // cleared.
                        if (!t.isSuccessful) {
                            if (downloadUrls.size > 1) {
                                Log.d("UpdateManager", "url error, so we choose an other url to download, error url:${downloadUrls[randomIndex]}")
                                downloadUrls.removeAt(randomIndex)
                                Log.i("UpdateManager", "lefted url:$downloadUrls")
                                val apkFile = getUpdateBeanLiveData().value?.let {
                                    File(getLocalApkFilePath(it.productType + "_" + it.targetVersion))
                                } ?: file
                                startDownload(apkFile,  activity, listener, alreadyDownloadedLength, completeOperation)
                            } else {
                                completeOperation("code: ${t.code()}", 0)
                            }
                            return
                        }
                        // total size is the part after "/" in the Content-Range header
                        val fileSize = if (t.headers()["Content-Range"] != null &&
                            t.headers()["Content-Range"]!!.contains("/")) {
                            // For "bytes 4096-9999/10000" this gives 10000; a missing or
                            // unparsable total gives -1, and then the completeness check below
                            // always passes.
                            t.headers()["Content-Range"]?.split("/")?.last()?.toLongOrNull() ?: -1L
                        } else {
                            -1L
                        }
                        // Measured on the bean's path; a cleared bean gives 0.
                        val downloadedSize = getUpdateBeanLiveData().value?.let {
                            File(getLocalApkFilePath(it.productType + "_" + it.targetVersion)).length()
                        } ?: 0L
                        // file is still incomplete: try another url, or retry the single one once
                        if (downloadedSize < fileSize) {
                            // After 500 ms the network is checked again; a lost network reports
                            // type 1 instead of switching URLs.
                            Observable.timer(500, TimeUnit.MILLISECONDS)
                                .subscribe {
                                    val netWorkAvailableInPhysical = NetworkUtils.isNetWorkAvailableInPhysical()
                                    Log.d("UpdateManager", "isNetWorkAvailableInPhysical:$netWorkAvailableInPhysical")
                                    if (!netWorkAvailableInPhysical) {
                                        completeOperation(StringResUtils.getStrByResId(R.string.net_err_op_failed), 1)
                                    } else {
                                        val file = getUpdateBeanLiveData().value?.let {
                                            File(getLocalApkFilePath(it.productType + "_" + it.targetVersion))
                                        } ?: file
                                        if (downloadUrls.size > 1) {
                                            Log.d("UpdateManager", "url error, so we choose an other url to download, error url:${downloadUrls[randomIndex]}")
                                            downloadUrls.removeAt(randomIndex)
                                            Log.i("UpdateManager", "lefted url:$downloadUrls")
                                            startDownload(file,  activity, listener, alreadyDownloadedLength, completeOperation)
                                        } else if (onlyOneUrlRetried){
                                            Log.w("UpdateManager", "only one url, invoke onNext not first time, just show error UI")
                                            onlyOneUrlRetried = false
                                            completeOperation("", 0)
                                        } else {
                                            Log.w("UpdateManager", "only one url, invoke onNext first time, but file not download over, retry manual")
                                            onlyOneUrlRetried = true
                                            startDownload(file,  activity, listener, alreadyDownloadedLength, completeOperation)
                                        }

                                    }
                                }
                            return
                        }
                        // A complete file goes to ensureUpdate as manual, so the observer reports
                        // type 3 before opening the installer.
                        this@UpdateManager.ensureUpdate(activity = activity, completeOperation = completeOperation, manual = true)
                    }

                })

    }

    fun startApkDownloadTask( activity: BaseActivityView,
                             listener: ProgressListener,
                             alreadyDownloadedLength : (value : Long) -> Unit,
                             completeOperation: (error: String, type: Int) -> Unit) {
        // Without a bean the flag is cleared and no callback is made.
        if (getUpdateBeanLiveData().value == null) {
            setDownloading(false)
            return
        }
        // Each new task gets a fresh single-URL retry.
        onlyOneUrlRetried = false
        val localPath = getLocalApkFilePath(getUpdateBeanLiveData().value!!.productType + "_" + getUpdateBeanLiveData().value!!.targetVersion)
        if (FileUtil.checkPathValid(localPath)) {
            // An existing file is hashed first, so a correct earlier download installs without any
            // network traffic.
            isTargetVersionDownloaded(getUpdateBeanLiveData().value!!)
                    .subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                    .subscribe(object : BaseObserver<Boolean>() {
                        override fun onError(e: Throwable) {
                            super.onError(e)
                            // A hashing failure deletes the file, so the download restarts from
                            // byte 0.
                            File(localPath).delete()
                            startDownload(File(localPath), activity, listener, alreadyDownloadedLength, completeOperation)
                        }

                        override fun onNext(t: Boolean) {
                            if (t) {
                                Log.i("UpdateManager", "file is correct, do not need download upgrade it directly")
                                setDownloading(false)
                                ensureUpdate(activity = activity, completeOperation = completeOperation, manual = true)
                              return
                            }
                            // A mismatched file is kept, and startDownload resumes from its
                            // current length.
                            startDownload(File(localPath), activity, listener, alreadyDownloadedLength, completeOperation)
                        }

                    })

        } else {
            Log.i("UpdateManager", "file doesn't exist,so start download it")
            startDownload(File(localPath), activity, listener, alreadyDownloadedLength, completeOperation)
        }
    }

    /**
     * The argument is the productType_targetVersion key: "A_1.2.3" gives the global cache path
     * followed by "A_1.2.3.apk".
     */
    fun getLocalApkFilePath(versionCode: String) : String {
        return FileUtil.getGlobalCachePath() + "${versionCode}.apk"
    }

    /**
     * Compares the shared segments as integers: "1.10" vs "1.9" gives 1 and "1.2" vs "1.2.5" gives
     * 0; a version without a dot or with a non-numeric segment also gives 0.
     */
    fun compareVersion(current: String, latest: String): Int {
        var index = 0
        if (current.contains(".") && latest.contains(".")) {
            val listCurrent = current.split(".")
            val listLatest = latest.split(".")
            val min = if (listCurrent.size < listLatest.size)
                listCurrent.size
            else
                listLatest.size
            try {
                while (index < min) {
                    if (listCurrent[index].toInt() < listLatest[index].toInt()) {
                        return -1
                    } else if (listCurrent[index].toInt() > listLatest[index].toInt()) {
                        return 1
                    }
                    index++
                }
            } catch (e: NumberFormatException) {
                e.printStackTrace()
                Log.w("UpdateManager", "compareVersion failed, version1: $current, version2: $latest")
                return 0
            }
        }
        return 0
    }

    fun getBigVersion(version: String) : String{
        return if (version.contains(".")) {
            val parts = version.split(".")
            val partCount = Math.min(3, parts.size)
            val builder = StringBuilder()
            for (i in 0 until partCount) {
                builder.append(parts[i])
                if (i < partCount - 1 )
                    builder.append(".")
            }
            builder.toString()
        } else
            version
    }

    fun setHasShownAuto(hasShownAuto : Boolean) {
        this.hasShownAuto = hasShownAuto
    }

    fun clearUpdateBean() {
        // Sets the value directly, so it must run on the main thread; afterwards ensureUpdate and
        // startApkDownloadTask return early.
        getMutableUpdateBeanLiveData().value = null
    }

    private fun getMutableUpdateBeanLiveData() = _updateBeanLiveData

    fun getHasShownAuto() : Boolean {
        return hasShownAuto
    }

    fun setDownloading(downloading : Boolean) {
        this.downloading = downloading
    }

    fun isDownloading() : Boolean {
        return downloading
    }
}
