/*
 * Reads the request from the intent, shows it, and hands the buttons to HandleNotificationImpl.
 * The handler calls back through FriendRequestView: showLoading while it works, and
 * handleFriendRequestResult when done. Events arrive only between onStart and onStop, while the
 * screen is registered. The room work then runs on a background thread, and its outcome is shown
 * on the UI thread.
 */
package ak.im.ui.activity

import ak.im.R
import ak.im.module.ChatMessage
import ak.im.sdk.manager.UserManager
import ak.im.sdk.manager.XMPPConnectionManager
import ak.im.utils.EventBusUtils
import ak.im.utils.Log
import ak.presenter.impl.HandleNotificationImpl
import android.os.Bundle
import android.view.View
import android.widget.TextView
import g.FriendRequestEvent
import j0.FriendRequestView
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.jivesoftware.smackx.muc.MultiUserChatManager
import org.jxmpp.jid.impl.JidCreate
import org.jxmpp.jid.parts.Resourcepart

/**
 * The request screen: one friend or group request, from the intent's extras (the fields of
 * NotificationBean), answered with Accept or Reject through HandleNotificationImpl. A group request
 * comes back as a FriendRequestEvent while the screen is shown, and is answered here over the app's
 * XMPP connection: "allow" joins the room, "reject" declines its invitation.
 */
class FriendRequestActivity : ActivitySupport(), FriendRequestView {
    /**
     * Carries the request's bean to the handler; both buttons pass this same message.
     */
    private val message = ChatMessage()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_friend_request)
        val bean = message.notificationBean.apply {
            // A missing extra becomes "", so every field ends up non-null.
            notificationType = intent.getStringExtra("notificationType") ?: ""
            requester = intent.getStringExtra("requester") ?: ""
            requesterJid = intent.getStringExtra("requesterJid") ?: ""
            roomJid = intent.getStringExtra("roomJid") ?: ""
        }
        // Uses the requester's name when given, otherwise the jid.
        val who = bean.requester.ifEmpty { bean.requesterJid }
        // A type starting with the group prefix shows the group text with the room's local part;
        // r1@conf gives r1.
        findViewById<TextView>(R.id.tv_request).text = if (bean.notificationType.startsWith("friendsandmucrooms_notification.mucroom")) {
            getString(R.string.group_request, who, bean.roomJid.substringBefore('@'))
        } else {
            getString(R.string.friend_request, who)
        }
        val handler = HandleNotificationImpl(this, this)
        findViewById<View>(R.id.btn_accept).setOnClickListener { handler.accept(message) }
        findViewById<View>(R.id.btn_reject).setOnClickListener { handler.reject(message) }
    }

    override fun onStart() {
        super.onStart()
        EventBusUtils.register(this)
    }

    override fun onStop() {
        EventBusUtils.unregister(this)
        super.onStop()
    }

    override fun showLoading() {
        iBaseActivity.showPGDialog(getString(R.string.waiting))
    }

    override fun handleFriendRequestResult(message: ChatMessage, result: String) {
        iBaseActivity.dismissPGDialog()
        // "allow" shows the accepted text; any other result shows the rejected one.
        findViewById<TextView>(R.id.tv_result).setText(if (result == "allow") R.string.request_accepted else R.string.request_rejected)
    }

    /** A group request: the room is joined under the user's own name, or its invitation declined to the inviter. */
    @Subscribe
    fun onFriendRequestEvent(event: FriendRequestEvent) {
        val bean = event.notificationBean
        // Joining and declining are network calls, which Android forbids on the main thread, so
        // they run here.
        doAsync {
            // runCatching turns every failure, including a missing connection, into the else
            // branch below.
            val answered = runCatching {
                val connection = checkNotNull(XMPPConnectionManager.getInstance().connection) { "not connected" }
                val rooms = MultiUserChatManager.getInstanceFor(connection)
                val room = JidCreate.entityBareFrom(bean.roomJid)
                if (event.result == "allow") {
                    // Joins with the signed-in user's local part as the room nickname.
                    rooms.getMultiUserChat(room).join(Resourcepart.from(connection.user.localpart.toString()))
                } else {
                    // Without a requester jid, the name is looked up instead. A name that is
                    // neither cached nor carrying the splicer gives null, and the !! throw is
                    // caught as a failure.
                    val inviter = bean.requesterJid.ifEmpty { UserManager.getInstance().getUserInfoByName(bean.requester)!!.jid }
                    rooms.decline(room, JidCreate.entityBareFrom(inviter), null)
                }
            }
            uiThread {
                if (answered.isSuccess) {
                    // The event's own message and result go to the same display that the buttons'
                    // path uses.
                    handleFriendRequestResult(event.chatMessage, event.result)
                } else {
                    Log.w("FriendRequestActivity", "room request not answered: ${answered.exceptionOrNull()}")
                    // On failure the waiting dialog is closed, and a general failure text replaces
                    // any result.
                    iBaseActivity.dismissPGDialog()
                    findViewById<TextView>(R.id.tv_result).setText(R.string.net_err_op_failed)
                }
            }
        }
    }
}
