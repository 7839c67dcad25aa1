/*
 * Checks and installs a downloaded upgrade APK: it receives the result of
 * UpdateManager.ensureUpdate's verification chain and either reports failure or hands the APK to
 * the system installer. On error, the code of an AKStrException goes to the completion callback,
 * with negative codes sent as 2, and code 4 also shows a dismissible alert on the main thread. On
 * success, the current update bean is cached, the APK path is rebuilt from productType and
 * targetVersion, and a view intent with the package-archive MIME type is started.
 */
package ak.im.sdk.manager

import ak.im.AkeyChatService
import ak.im.R
import ak.im.module.AKStrException
import ak.im.module.UpdateBean
import ak.im.ui.activity.BaseActivityView
import ak.im.utils.AkeyChatUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import android.content.Intent
import android.view.View
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.io.File
import observer.BaseObserver

class EnsureUpdateObserver(
    private val completeOperation: (String, Int) -> Unit,
    private val activity : BaseActivityView,
    private val manual : Boolean,
    private val manager : UpdateManager
) : BaseObserver<UpdateBean>() {

    companion object {
        private  fun dismissErrorAlert(activity: BaseActivityView, bt: View) {
            activity.dismissAlertDialog()
        }

        private fun showPackageErrorAlert(activity: BaseActivityView, e: Throwable, integer: Int?) {
            activity.showAlertDialog((e as AKStrException).des, ResourceUtils.getString(activity, R.string.know),
                    { bt ->
                      dismissErrorAlert(activity, bt)
                    }, true)
        }
    }
    override fun onError(e: Throwable) {
        e.printStackTrace()
        if (e is AKStrException) {
            completeOperation("", if (e.errorCode < 0) 2 else e.errorCode)
            if (e.errorCode == 4) {
                // This observer is subscribed on an io scheduler, so the alert is moved to the
                // main thread through a one-item Observable; the emitted 1 is not otherwise used.
                Observable.just(1).observeOn(AndroidSchedulers.mainThread()).subscribe {
                    showPackageErrorAlert(activity, e, it)
                }
            }
        }
        Log.w("UpdateManager", "ensure upgrade on error")
    }

    override fun onNext(t: UpdateBean) {
        if (manual) {
            // A manual run reports type 3 before the installer opens; automatic runs send no
            // success callback.
            completeOperation("", 3)
        }
        manager.cacheUpdateBean()
        val context = AkeyChatService.get()
        val apkUri = AkeyChatUtils.getUriByFileProvider(context,
            File(manager.getLocalApkFilePath(t.productType + "_" + t.targetVersion)))
        val toOpenApk = Intent()
        // The intent is started from the AkeyChatService context, not the passed activity, so a
        // new task is requested; read permission lets the installer open the FileProvider URI.
        toOpenApk.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        toOpenApk.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        toOpenApk.action = Intent.ACTION_VIEW
        Log.i("UpdateManager", "openFile Type:application/vnd.android.package-archive")
        toOpenApk.setDataAndType(apkUri,"application/vnd.android.package-archive")
        context.startActivity(toOpenApk)
    }
}
