/*
 * Runs a forward-or-store action for a chosen list of peers. didSelect reorders the peers, builds
 * a TransformHandler around the model with a callback, and then either asks for confirmation or
 * starts preparation at once. The handler's callback events become dialogs: a download prompt,
 * download progress, a failure notice and a waiting dialog, each shown on the activity's UI
 * thread. model must be set before didSelect, because it is dereferenced with !!. The activity and
 * handler stored there are reused later by the dialog buttons and by remindOneMsgFinish.
 */
package ak.im.uitls.newtransform

import ak.im.R
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.MessageManager
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import ak.im.utils.TimeUtils
import ak.view.AKeyDialog
import ak.view.AKeyPGDialog
import android.app.Activity
import transform.TransformCallback
import transform.TransformHandler
import transform.TransformResultListener
import org.jetbrains.anko.doAsync

class AKCForwardCreator {
    companion object {
    }

    /**
     * Must be non-null when didSelect runs, or creating the handler throws NullPointerException.
     */
    var model: AKCForwardModel? = null

    // 转发或存储的particpant
    var peers = arrayOf<String>()

    /**
     * Download progress dialog, dismissed when waiting starts or the download fails.
     */
    var akeyDialog: AKeyPGDialog? = null
    var waitingDialog: AKeyPGDialog? = null

    var activity: Activity? = null


    var handler: TransformHandler? = null

    fun cancelWaitingDialog() {
        activity?.runOnUiThread{
            waitingDialog?.dismiss()
        }
    }

    /**
     * 准备转发或存储
     */
    fun didSelect(peernames: Array<String>,activity: Activity, result: TransformResultListener, tips: String,chooseMore:Boolean,keepOpen: Boolean,taskName:String) {
        MessageManager.getInstance().ignoreListForCheck.clear()
        this.activity = activity
        try {
            val me = AppConfigManager.getInstance().username;
            // The current user is moved to the front, so [a, me, b] becomes [me, a, b]. Only the
            // first occurrence is removed.
            if (peernames.contains(me)) {
                val peerMutable = peernames.toMutableList()
                peerMutable.remove(me)
                peerMutable.add(0, me)
                this.peers = peerMutable.toTypedArray()
            } else {
                this.peers = peernames
            }
        } catch (e: Throwable) {
            this.peers = peernames
        }
        val notifyCallback = object : TransformCallback {
            override fun downLoadFailed() {
                showDownLoadFailedDialog()
            }

            override fun downLoading() {
                showDownLoadingDialog()
            }

            override fun needDownLoad() {
                showDiaLog()
            }

            override fun onFail(flag: NewTransformData.ForwardFailed) {
                Log.i("AKCForwardCreator","failed")
                result.onFailed()
                cancelWaitingDialog()
            }

            override fun onSuccess() {
                Log.i("AKCForwardCreator","success")
                result.onSuccess()
                cancelWaitingDialog()
                // The activity finishes only on success, and only when neither multi-select nor
                // keepOpen is set. A failure leaves it open.
                if(!chooseMore && !keepOpen){
                    activity.finish()
                }
            }

            override fun onCancel() {
            }

            override fun waiting() {
                akeyDialog?.dismiss()
                showWaitingDialog()
            }
        }

        // An empty taskName gives a name made of the current time and chooseMore, such as
        // "<time>-true". Otherwise taskName is used as given.
        val handlerName:String = when(taskName.isEmpty()){
            true-> "${TimeUtils.getRightTime()}-${chooseMore}"
            else -> taskName
        }
        this.handler = TransformHandler(this.model!!, notifyCallback,handlerName)
        handler!!.setChooseMore(chooseMore)
        Log.debug("AKCForwardCreator","lwxt prepare ${keepOpen}")
        // With multi-select and no keepOpen, preparation waits for the user to confirm in a
        // dialog. Otherwise it starts at once, passing true.
        if(chooseMore && !keepOpen){
            showForwardSelector(tips,keepOpen)
        }else{
            handler!!.prepare(peers, true,keepOpen)
        }

    }

    /**
     * Does nothing until didSelect has created a handler.
     */
    fun remindOneMsgFinish(id: String) {
        handler?.remindOneMsgFinish(id)
    }

    /**
     * 询问是否下载
     */
    fun showDiaLog() {
        val dialog = AKeyDialog(activity)
        dialog.setTip(ResourceUtils.getString(activity, R.string.new_transform_5))
        dialog.setPositiveButton(ResourceUtils.getString(activity,R.string.transform_download)) {
            Log.debug("AKCForwardCreator","lwxt showDiaLog false")
            // After the user agrees to download, preparation runs again with false and without the
            // keepOpen argument.
            handler?.prepare(peers,false)
            dialog.dismiss()
        }
        dialog.setNegativeButton(ResourceUtils.getString(activity, R.string.cancel)) {
            dialog.dismiss()
        }
        activity?.runOnUiThread{
            dialog.show()
        }
    }

    /**
     * 下载失败提示
     */
    fun showDownLoadFailedDialog() {
        val dialog = AKeyDialog(activity)
        dialog.setTip(ResourceUtils.getString(activity, R.string.new_transform_2))
        dialog.setPositiveButton(ResourceUtils.getString(activity, R.string.know)) {
            dialog.dismiss()
        }
        activity?.runOnUiThread {
            akeyDialog?.dismiss()
            try {
                dialog.show()
            } catch (e: Throwable) {

            }

        }

    }


    /**
     * 正在下载
     */
    fun showDownLoadingDialog() {
        // The dialog is built on the calling thread, and only show is posted to the UI thread. It
        // replaces any earlier reference.
        akeyDialog = AKeyPGDialog(activity, true)

        activity?.runOnUiThread {
            akeyDialog?.show()
        }
    }

    /**
     * 多选要转发或存储的人
     */

    fun showForwardSelector(tips: String,keepOpen: Boolean) {
        val dialog = AKeyDialog(activity)
        dialog.setTip(tips)
        dialog.setPositiveButton(ResourceUtils.getString(activity, R.string.confirm)) {
            dialog.dismiss()
            // After confirmation, preparation runs off the UI thread.
            doAsync {
                //选择多个人发送转发/存储消息
                Log.debug("AKCForwardCreator","lwxt showForwardSelector ${keepOpen}")
                handler!!.prepare(peers,true,keepOpen)
            }
        }
        dialog.setNegativeButton(ResourceUtils.getString(activity, R.string.cancel)) {
            dialog.dismiss()
        }
        // Requires activity to be set, since it is dereferenced with !! here.
        activity!!.runOnUiThread {
            dialog.show()
        }
    }


    /**
     * 正在等待
     */
    fun showWaitingDialog() {
        activity?.runOnUiThread {
            // The dialog is created on the UI thread and stored, so cancelWaitingDialog can
            // dismiss it after success or failure.
            waitingDialog = AKeyPGDialog(activity)
            waitingDialog!!.setHintText(ResourceUtils.getString(activity, R.string.waiting))
            waitingDialog!!.show()
        }
    }


}
