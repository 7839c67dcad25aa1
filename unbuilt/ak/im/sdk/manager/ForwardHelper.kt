/*
 * Decides whether forwarding or sharing a message needs a confirmation dialog, and builds the
 * dialog text. forwardConfirm checks the purpose against two fixed lists and
 * AkeyChatUtils.isOutsideSend. On a match it shows an alert whose confirm button runs the supplied
 * action; otherwise it runs the action at once. getConfirmTip prefers a tip cached for the
 * message, then falls back to text chosen by purpose. getBroadcastName joins contact nicknames and
 * truncates long results.
 */
package ak.im.sdk.manager

import ak.im.AkeyChatService
import ak.im.R
import ak.im.module.ChatMessage
import ak.im.ui.activity.IBaseActivity
import ak.im.ui.activity.UserListActivity
import ak.im.utils.AkeyChatUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import android.app.Activity
import androidx.annotation.NonNull
import androidx.annotation.Nullable

abstract class ForwardHelper {

    companion object{

        /**
         * 支持转发需要显示对话框的场景的purpose
         */
        private val chatPurposes = listOf("dHJhbnNtaXQtbmV3LW1zZw==", "dHJhbnNtaXRfbXNncw==", "dHJhbnNtaXQtYQ==")

        /**
         * Like chatPurposes, these purposes require confirmation; getConfirmTip uses forward
         * wording for chatPurposes and share wording for this list.
         */
        private val sharePurposes = listOf("outside_send", "com.anxinim.zenchat.ak_share_action")

        /**
         * 消息转发需要对用户进行提示，特此在发送消息之前显示对话框
         */
        @JvmStatic
        fun forwardConfirm(@NonNull iBaseActivity: IBaseActivity,
                           @NonNull nickName : String,
                           @Nullable purpose: String?,
                           @Nullable msg : ChatMessage?,
                           forwardOrDoOtherThings: () -> Unit) {
            if (shouldConfirmForward(purpose)) {

                // The action runs only on confirm; cancel just closes the dialog without invoking
                // it.
                iBaseActivity.showAlertDialog(getConfirmTip(iBaseActivity.activity, purpose, msg, nickName), {
                    forwardOrDoOtherThings.invoke()
                    iBaseActivity.dismissAlertDialog()
                }, {
                    iBaseActivity.dismissAlertDialog()
                })
                Log.i("ForwardHelper", "show forward confirm  purpose is $purpose")

            } else {
                forwardOrDoOtherThings.invoke()
                Log.i("ForwardHelper", "not need show forward confirm, purpose is $purpose")
            }
        }

        /**
         * 需要确认的情况
         */
        private fun shouldConfirmForward(purpose: String?): Boolean =
                when {
                    // A null purpose matches neither list and falls through to isOutsideSend.
                    chatPurposes.contains(purpose) || sharePurposes.contains(purpose) -> true
                    AkeyChatUtils.isOutsideSend(purpose) -> true

                    else -> {
                        Log.i("ForwardHelper", "not in list, so no need show forward confirm purpose is $purpose")
                        false
                    }
                }

        /**
         * 获取转发确认提示语
         */
        @JvmStatic
        fun getConfirmTip(activity: Activity, purpose: String?, msg : ChatMessage?, nickName: String, isBroadcastTip: Boolean = false): String {

            // A tip resource id cached for this message's uniqueId overrides the purpose-based
            // text; a missing entry becomes -1, which leaves tip empty.
            val tip = if(msg != null){
                val tmpTipRes = ForwardTipCache.getForwardTip(msg.uniqueId) ?: -1
                if (tmpTipRes != -1) {
                    ResourceUtils.getString(activity, tmpTipRes, nickName)
                } else ""
            }else ""
            // With isBroadcastTip, nickName is returned unchanged, ahead of both the cached tip
            // and the purpose.
            return if(isBroadcastTip){
                nickName
            }else if(tip.isNotEmpty()){
                tip
            }else{
                when {
                    purpose in chatPurposes -> {
                        // In UserListActivity, a nickname containing 、 gets the current user's
                        // nickname prepended. For example "Ann" + "、" + "Bob、Cy" gives
                        // "Ann、Bob、Cy". A result longer than 15 characters is cut to its first 12
                        // characters plus "...", 15 characters in total.
                        if(activity is UserListActivity && nickName.contains("、")){
                            val myNickName = UserManager.getInstance().userMe.nickName
                            var showNickName = myNickName + "、" + nickName
                            // 名字过长时截断
                            if (showNickName.length > 15) {
                                showNickName = showNickName.substring(0, 12) + "..."
                            }
                            ResourceUtils.getString(activity, R.string.new_transform_6, showNickName)
                        } else {
                            ResourceUtils.getString(activity, R.string.dialog_forward_message, nickName)
                        }
                    }
                    // Share purposes and outside sends share the same wording choice:
                    // new_transform_6 inside UserListActivity, dialog_share_content elsewhere.
                    purpose in sharePurposes || AkeyChatUtils.isOutsideSend(purpose) ->
                        if(activity is UserListActivity){
                            ResourceUtils.getString(activity, R.string.new_transform_6, nickName)
                        }else ResourceUtils.getString(activity, R.string.dialog_share_content, nickName)

                    else -> {
                        // An unrecognized purpose returns an empty string rather than failing.
                        Log.e("ForwardHelper", "purpose not find, purpose is $purpose")
                        ""
                    }
                }
            }
        }

        /**
         * 拼接转发对象的昵称，超长时截断
         */
        @JvmStatic
        @NonNull
        fun getBroadcastName(users: List<String>): String {

            val listSize = users.size
            var broadcastName = ""
            // A separator follows every user except the last, whether or not that user was found
            // among the contacts.
            users.forEachIndexed { index, akUser ->
                UserManager.getInstance().getUserIncontacters(akUser)?.run {
                    broadcastName += nickName
                }

                if (index + 1 < listSize) {
                    broadcastName += ResourceUtils.getString(AkeyChatService.getResource(), R.string.splitflag)
                }

            }
            // For example, three names totalling 16 characters with separators become the first 12
            // characters plus "...".
            if (broadcastName.length > 15) {
                broadcastName = broadcastName.substring(0, 12) + "..."
            }
            return broadcastName
        }

    }

}
