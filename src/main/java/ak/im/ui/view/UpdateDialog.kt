/*
 * Drives the in-app update flow for one activity through UpdateManager. startCheckVersion asks the
 * manager to check, and init reads the answer the manager publishes in its live data and offers
 * it. download then runs the manager's APK task while a progress dialog shows the percentage. The
 * manager keeps the shared flags for whether an automatic offer was shown and whether a download
 * is running.
 */
package ak.im.ui.view

import ak.im.R
import ak.im.sdk.manager.UpdateManager
import ak.im.ui.activity.IBaseActivity
import ak.im.utils.ResourceUtils
import ak.view.AKeyDialog
import ak.view.AKeyPGDialog
import app.util.ToastUtil
import progress.ProgressListener

/** Checks for an update, offers it, and downloads and installs it when the offer is taken. */
class UpdateDialog(private val baseActivity: IBaseActivity) {
    private val activity = baseActivity.getActivity()
    private val manager = UpdateManager.instance

    /** A manual check shows a waiting dialog until the answer comes. */
    fun startCheckVersion(manual: Boolean) {
        val waiting = if (manual) AKeyPGDialog(activity).apply { show() } else null
        manager.checkUpdate(manual, waiting)
    }

    /** Offers the update that the manager holds; an offer nobody asked for is made once. */
    fun init(manual: Boolean) {
        // Nothing is offered until the manager holds an answer, and nothing when that answer's
        // upgrade value is 0.
        val bean = manager.getUpdateBeanLiveData().value ?: return
        if (bean.upgrade == 0) return
        if (!manual) manager.setHasShownAuto(true)
        val dialog = AKeyDialog(activity)
        dialog.setTip(ResourceUtils.getString(activity, R.string.version_update_offer).format(bean.targetVersion))
        dialog.setPositiveButton(ResourceUtils.getString(activity, R.string.version_update_now)) {
            dialog.dismiss()
            download()
        }
        dialog.setNegativeButton(ResourceUtils.getString(activity, R.string.cancel)) { dialog.dismiss() }
        dialog.show()
    }

    private fun download() {
        // A second tap while a download runs starts nothing, and the flag is set before the task
        // starts so this holds at once.
        if (manager.isDownloading()) return
        manager.setDownloading(true)
        val progress = AKeyPGDialog(activity).apply { show() }
        // The byte count already on disk, which the task reports through its callback; it stays
        // zero until then.
        var already = 0L
        val listener = ProgressListener { read, length, _ ->
            if (length > 0) {
                // Adding the earlier bytes to both sides makes a resumed download count from where
                // it stopped: with 40 already, 10 read and a length of 60, the result is 50 * 100
                // / 100 = 50. An unknown length (0 or less) shows nothing.
                val percent = ((already + read) * 100 / (already + length)).toInt()
                // Posted to the UI thread, since the dialog may only be changed there.
                activity.runOnUiThread {
                    progress.setMessage(ResourceUtils.getString(activity, R.string.version_downloading).format(percent))
                }
            }
        }
        // Types 3 (installer started) and 4 (wrong package, alerted already) need no toast.
        manager.startApkDownloadTask(baseActivity, listener, { already = it }) { error, type ->
            activity.runOnUiThread {
                progress.dismiss()
                if (type != 3 && type != 4) {
                    // Type 2 falls back to the broken-package text and any other failure to the
                    // network text; the fallback is used only when the error text is empty.
                    val fallback = if (type == 2) R.string.apk_is_broken else R.string.net_err_op_failed
                    ToastUtil.showToast(activity, error.ifEmpty { ResourceUtils.getString(activity, fallback) })
                }
            }
        }
    }
}
