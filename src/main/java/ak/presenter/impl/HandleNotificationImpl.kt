/*
 * Turns a user's accept or reject on a friend or room notification into the matching server
 * action. Network work runs off the main thread and the result is reported back to the view. Both
 * entry points stop at once in off-server mode, then split on the requester name: names that pass
 * isContainsSplicer go through a server-reachability check and use the locally stored user, while
 * other names are first looked up as strangers on the server. Friend notifications send an XMPP
 * subscription presence and, on success, tell the view to update; room notifications, only on the
 * stranger path, show loading and post a FriendRequestEvent. Each friend send that runs logs its
 * outcome to the friendship checkpoint topic.
 */
package ak.presenter.impl

import ak.im.R
import ak.im.module.ChatMessage
import ak.im.module.User
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.UserManager
import ak.im.sdk.manager.XMPPConnectionManager
import ak.im.uitls.AKCCheckPoint
import ak.im.utils.AkeyChatUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import ak.im.utils.StringResUtils
import ak.smack.Stranger
import ak.view.AKeyDialog
import android.content.Context
import android.view.View
import g.FriendRequestEvent
import event.ToastEventFactory
import j0.FriendRequestView
import app.util.ToastUtil
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.jivesoftware.smack.packet.Presence
import r0.NotificationHandler

/**
 * Handles accept and reject of friend and room notifications. Each call keeps its own type,
 * requester and resolved user, so a second call before the first finishes leaves the earlier
 * call's async blocks acting on their own request.
 */
class HandleNotificationImpl(val mContext: Context, val mViewHandle: FriendRequestView) : NotificationHandler {
    /**
     * Accepts a notification. The request is sent only if the server is not switched off, the
     * requester's box is in the friend-server list where that check applies, and the XMPP
     * connection is effective; otherwise the call stops, mostly with a dialog or toast.
     */
    override fun accept(chatMessage: ChatMessage) {
        if (AppConfigManager.getInstance().isOffServerModel) {
            AkeyChatUtils.showServerOffDialog(mContext)
            return
        }
        val notificationType = chatMessage.notificationBean.notificationType
        var requesterUser: User? = null
        // A non-empty requesterJid wins and the name is looked up from it, so an empty or null jid
        // falls back to the raw requester field.
        val requester = if (chatMessage.notificationBean.requesterJid.isNullOrEmpty()) {
            chatMessage.notificationBean.requester
        } else {
            UserManager.getInstance().getUserNameByJid(chatMessage.notificationBean.requesterJid)
        }
        Log.i(TAG, "xyztest is ${chatMessage.notificationBean}")
        // The requester name decides the path: names that pass isContainsSplicer skip the stranger
        // lookup and need only the box check; all others are checked on the server first.
        if (StringResUtils.isContainsSplicer(requester)) {
            // judgeBoxIsConnect shows its own dialog when it returns false, so this branch only
            // stops.
            if (!judgeBoxIsConnect(chatMessage.notificationBean.requesterJid)) {
                return
            }
            requesterUser = UserManager.getInstance().getUserInfoByName(requester)
            // Only friend notifications are handled on this path; a room-type notification here
            // falls through with no action.
            if (notificationType.startsWith("friendsandmucrooms_notification.friend")) {
                if (XMPPConnectionManager.getInstance().isEffective) {
                    // The send blocks on the network, so it runs on a background thread; the view
                    // is the async receiver, so anko skips the uiThread blocks once the view is no
                    // longer referenced.
                    mViewHandle.doAsync {
                        // runCatching turns any exception from the send into a failure result, so
                        // the log below is written on both outcomes.
                        val result = runCatching {
                            UserManager.getInstance().sendSubscribeWithResponse(chatMessage.notificationBean.requesterJid)
                        }
                        // error becomes "1" on failure and "0" on success; only success updates
                        // the view, posted to the UI thread while the log map is built on the
                        // background thread.
                        val error = if (result.isFailure) {
                            Log.i(TAG, "accept friend request failed, requesterUser?.jid is ${chatMessage.notificationBean.requesterJid}")
                            "1"
                        } else {
                            Log.i(TAG, "start chat aty")
                            uiThread {
                                mViewHandle.handleFriendRequestResult(chatMessage, "allow")
                            }
                            "0"
                        }

                        // Checkpoint record: "e" is "2" for accept (reject uses "3"), "pn" is the
                        // requester's name and "res" is the result code from above.
                        val map = HashMap<String, String>().apply {
                            put("e",
                                "2")
                            put("pn",
                                requesterUser!!.name)
                            put("res", error)
                        }
                        AKCCheckPoint.aliyunLog(map,
                            AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_FRIENDSHIP.value/* Topic tag */)
                    }
                } else {
                    ToastUtil.showToast(mContext, ResourceUtils.getString(mContext, R.string.add_new_user_failure))
                    Log.i(TAG, "net err")
                }
            }
        } else {
            // getAStrangerFromServer is a network call, so it runs off the main thread and its
            // outcome is handled on the UI thread.
            doAsync {
                val user: Stranger? = UserManager.getInstance().getAStrangerFromServer(requester)
                uiThread {
                    // A missing user or missing response means the lookup failed, and the generic
                    // failure toast is shown.
                    if (user == null || user.strangersResponse == null) {
                        EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(R.string.add_new_user_failure))
                    } else if (user.strangersResponse.result.returnCode == 0 && user.mQueryedUsers == null) {
                        EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(R.string.the_account_was_logout))
                    } else {
                        // The local user is read only after the server confirms the stranger. It
                        // is kept for this call so the async block below can reach it.
                        requesterUser = UserManager.getInstance().getUserInfoByName(requester)
                        if (notificationType.startsWith("friendsandmucrooms_notification.friend")) {
                            if (XMPPConnectionManager.getInstance().isEffective) {
                                // If no local user is stored for the requester, nothing is sent
                                // and no message is shown.
                                if (requesterUser != null) {
                                    mViewHandle.doAsync {
                                        val result =
                                            runCatching {
                                                UserManager.getInstance().sendSubscribeWithResponse(requesterUser?.jid)
                                            }
                                        var error = if (result.isFailure) {
                                            Log.i(TAG,
                                                "accept friend request failed, requesterUser?.jid is ${requesterUser?.jid}")
                                            "1"
                                        } else {
                                            Log.i(TAG, "start chat aty")
                                            uiThread {
                                                mViewHandle.handleFriendRequestResult(chatMessage, "allow")
                                            }
                                            "0"
                                        }
                                        val map = HashMap<String, String>().apply {
                                            put("e",
                                                "2")
                                            put("pn",
                                                requesterUser!!.name)
                                            put("res", error)
                                        }
                                        AKCCheckPoint.aliyunLog(map,
                                            AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_FRIENDSHIP.value/* Topic tag */)
                                    }
                                }
                            } else {
                                ToastUtil.showToast(mContext,
                                    ResourceUtils.getString(mContext, R.string.add_new_user_failure))
                                Log.i(TAG, "net err")
                            }
                        } else if (notificationType.startsWith("friendsandmucrooms_notification.mucroom")) {
                            // Room requests are not sent here: the view shows loading and the
                            // FriendRequestEvent carries the message, its notification and "allow"
                            // to whatever subscriber handles it.
                            mViewHandle.showLoading()
                            EventBusUtils.sendEvent(FriendRequestEvent(chatMessage,
                                chatMessage.notificationBean,
                                "allow"))

                        }
                    }
                }
            }
        }
    }

    companion object {
        private const val TAG = "HandleNotificationImpl"
    }

    /**
     * Closes the dialog raised by judgeBoxIsConnect when its positive button is pressed.
     */
    private fun dismissDialog(aKeyDialog: AKeyDialog, view: View) {
        aKeyDialog.dismiss()
    }

    /**
     * Returns false and shows a modal tip naming the server when the jid maps to a server id that
     * is not in friendServers. A null or empty server id, or one already present, returns true
     * with no dialog.
     */
    fun judgeBoxIsConnect(jid: String): Boolean {
        val serverId = AppConfigManager.getInstance().getServerIdByJid(jid)
        if (!serverId.isNullOrEmpty()) {
            if (!AppConfigManager.getInstance().friendServers.containsKey(serverId)) {
                val aKeyDialog = AKeyDialog(mContext)
                aKeyDialog.setTip(ResourceUtils.getString(mContext, R.string.box_content_60, serverId))
                aKeyDialog.setPositiveButton(ResourceUtils.getString(mContext, R.string.know)) {
                    dismissDialog(aKeyDialog, it)
                }
                // Touches outside the dialog are ignored, so the tip stays until the button is
                // pressed.
                aKeyDialog.setCanceledOnTouchOutside(false)
                aKeyDialog.show()
                return false
            }
        }
        return true
    }

    /**
     * Mirrors accept but sends an unsubscribed presence and reports "reject". The requester is
     * taken straight from the notification's requester field, with no jid-to-name lookup as in
     * accept.
     */
    override fun reject(chatMessage: ChatMessage) {
        if (AppConfigManager.getInstance().isOffServerModel) {
            AkeyChatUtils.showServerOffDialog(mContext)
            return
        }
        val notificationType = chatMessage.notificationBean.notificationType
        var requesterUser: User? = null
        val requester = chatMessage.notificationBean.requester
        if (StringResUtils.isContainsSplicer(requester)) {
            if (!judgeBoxIsConnect(chatMessage.notificationBean.requesterJid)) {
                return
            }
            requesterUser = UserManager.getInstance().getUserInfoByName(requester)
            // As in accept, non-friend types do nothing on this path.
            if (notificationType.startsWith("friendsandmucrooms_notification.friend")) {
                if (XMPPConnectionManager.getInstance().isEffective) {
                    // A missing local user means nothing is sent and no message is shown.
                    if (requesterUser != null) {
                        mViewHandle.doAsync {
                            val result =
                                runCatching {
                                    // An XMPP presence of type unsubscribed declines the pending
                                    // subscription request from that jid.
                                    UserManager.getInstance().sendSubscribe(Presence.Type.unsubscribed,
                                        requesterUser?.jid)
                                }
                            val error = if (result.isFailure) {
                                Log.i(TAG, "rejected friend request failed, requesterUser?.jid is ${requesterUser?.jid}")
                                "1"
                            } else {
                                uiThread {
                                    mViewHandle.handleFriendRequestResult(chatMessage, "reject")
                                }
                                "0"
                            }
                            // "e" is "3" here, marking a reject in the friendship log; "res"
                            // follows the same "0"/"1" rule as accept.
                            val map = HashMap<String, String>().apply {
                                put("e",
                                    "3")
                                put("pn",
                                    requesterUser!!.name)
                                put("res", error)
                            }
                            AKCCheckPoint.aliyunLog(map,
                                AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_FRIENDSHIP.value/* Topic tag */)
                        }
                    }
                } else {
                    // With no effective connection the failure toast is posted through the event
                    // bus rather than shown directly.
                    EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(R.string.add_new_user_failure))
                }
            }
        } else {
            // Same stranger check as accept: failure toast, logout toast for returnCode 0 with no
            // queried users, otherwise continue.
            doAsync {
                val user: Stranger? =
                    UserManager.getInstance().getAStrangerFromServer(requester)
                uiThread {
                    if (null == user || user.strangersResponse == null) {
                        EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(R.string.add_new_user_failure))
                    } else if (user.strangersResponse.result.returnCode == 0 && null == user.mQueryedUsers) {
                        EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(R.string.the_account_was_logout))

                    } else {
                        // Read on the UI thread after the server confirms the stranger; the
                        // background block below reaches it through this call's local variable.
                        requesterUser = UserManager.getInstance().getUserInfoByName(requester)
                        if (notificationType.startsWith("friendsandmucrooms_notification.friend")) {
                            if (XMPPConnectionManager.getInstance().isEffective) {
                                if (requesterUser != null) {
                                    mViewHandle.doAsync {
                                        val result =
                                            runCatching {
                                                UserManager.getInstance().sendSubscribe(Presence.Type.unsubscribed,
                                                    requesterUser?.jid)
                                            }
                                        val error = if (result.isFailure) {
                                            Log.i(TAG,
                                                "rejected friend request failed, requesterUser?.jid is ${requesterUser?.jid}")
                                            "1"
                                        } else {
                                            uiThread {
                                                mViewHandle.handleFriendRequestResult(chatMessage, "reject")
                                            }
                                            "0"
                                        }
                                        val map = HashMap<String, String>().apply {
                                            put("e",
                                                "3")
                                            put("pn",
                                                requesterUser!!.name)
                                            put("res", error)
                                        }
                                        AKCCheckPoint.aliyunLog(map,
                                            AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_FRIENDSHIP.value/* Topic tag */)
                                    }
                                }
                            } else {
                                EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(R.string.add_new_user_failure))
                            }
                        } else if (notificationType.startsWith("friendsandmucrooms_notification.mucroom")) {
                            // Room rejects are handed off like room accepts, with "reject" as the
                            // action.
                            mViewHandle.showLoading()
                            EventBusUtils.sendEvent(FriendRequestEvent(chatMessage,
                                chatMessage.notificationBean,
                                "reject"))
                        }
                    }
                }
            }
        }
    }

}
