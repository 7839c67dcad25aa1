/*
 * Tests HandleNotificationImpl, which answers friend and group requests for an activity and
 * reports back to a FriendRequestView. The test class itself is that view: it records results and
 * the loading call, and it subscribes to FriendRequestEvent. Requests are ChatMessages built with
 * a notification type, a requester name and an optional JID. Before each test, XmppServer gets a
 * closed account dave and an account erin whose lookup answers without a result, then bob and
 * carol are signed in. Outcomes are read from presences sent by alice, toasts, dialogs and the e,
 * pn and res log fields.
 */
package ak.presenter.impl

import ak.im.R
import ak.im.module.ChatMessage
import ak.im.sdk.manager.AppConfigManager
import ak.im.utils.EventBusUtils
import ak.view.AKeyDialog
import android.app.Activity
import android.widget.TextView
import ak.im.uitls.AKCCheckPoint
import g.FriendRequestEvent
import j0.FriendRequestView
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testing.awaitOnMainLooper
import testing.friendshipLogs
import testing.signIn
import testing.signOut
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import xmppserver.XmppServer
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class HandleNotificationImplTest : FriendRequestView {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val config = AppConfigManager.getInstance()
    private val handler = HandleNotificationImpl(activity, this)
    /**
     * Callbacks add to these lists while awaitOnMainLooper polls them, so copy-on-write lists are
     * used.
     */
    private val results = CopyOnWriteArrayList<String>()
    private val events = CopyOnWriteArrayList<FriendRequestEvent>()
    private var loading = false

    override fun handleFriendRequestResult(message: ChatMessage, result: String) {
        results.add(result)
    }

    override fun showLoading() {
        loading = true
    }

    @Subscribe
    fun onFriendRequest(event: FriendRequestEvent) {
        events.add(event)
    }

    @Before
    fun logIn() {
        XmppServer.accounts["dave"] = XmppServer.Account("dave", null, "dave@localhost", closed = true)
        XmppServer.accounts["erin"] = XmppServer.Account("erin", null, "erin@localhost", withoutResult = true)
        signIn("bob", "carol")
    }

    @After
    fun logOut() {
        signOut()
        config.isOffServerModel = false
        // Resets the shared config so off-server mode and added friend servers do not carry into
        // other tests.
        config.friendServers.clear()
    }

    private fun request(type: String, requester: String, jid: String = "") = ChatMessage().apply {
        notificationBean.notificationType = "friendsandmucrooms_notification.$type"
        notificationBean.requester = requester
        notificationBean.requesterJid = jid
    }

    /** Waits for the friendship log to reach the log client, and returns its own fields. */
    private fun friendshipLog(): Map<String, String> {
        var log: Map<String, String>? = null
        awaitOnMainLooper {
            log = friendshipLogs().lastOrNull()?.content
            log != null
        }
        // Clears every log client's entries so the next call sees only a new friendship log.
        AKCCheckPoint.clients.values.forEach { it.logs.clear() }
        // Only e, pn and res are compared; the common fields every log gains are dropped.
        return log!!.filterKeys { it in setOf("e", "pn", "res") }
    }

    private fun presenceTo(jid: String, type: String) = XmppServer.presences.any {
        // Only presences from alice's resources count.
        it.from!!.startsWith("alice@localhost/") && it.to == jid && it.type == type
    }

    private fun dialogTip() = (ShadowDialog.getLatestDialog() as AKeyDialog).findViewById<TextView>(R.id.tv_tip).text.toString()

    @Test
    fun aKnownUserIsLookedUpThenAcceptedOrRejected() {
        // An empty requester with only a JID makes the handler look the user up. Accepting sends
        // subscribed and subscribe and logs e 2 with pn bob.
        handler.accept(request("friend", "", "bob@localhost"))
        awaitOnMainLooper { results == listOf("allow") && presenceTo("bob@localhost", "subscribed") && presenceTo("bob@localhost", "subscribe") }
        assertEquals(mapOf("e" to "2", "pn" to "bob", "res" to "0"), friendshipLog())

        // Rejecting by name sends unsubscribed and logs e 3.
        handler.reject(request("friend", "bob"))
        awaitOnMainLooper { results == listOf("allow", "reject") && presenceTo("bob@localhost", "unsubscribed") }
        assertEquals(mapOf("e" to "3", "pn" to "bob", "res" to "0"), friendshipLog())
    }

    @Test
    fun twoAnswersInARowEachGoToTheirOwnRequester() {
        // Two accepts issued back to back must keep their requesters apart: each gets its own
        // presences and its own log, told apart by pn.
        handler.accept(request("friend", "bob"))
        handler.accept(request("friend", "carol"))
        val jids = listOf("bob@localhost", "carol@localhost")
        awaitOnMainLooper { results == listOf("allow", "allow") && friendshipLogs().size == 2 && jids.all { presenceTo(it, "subscribed") && presenceTo(it, "subscribe") } }
        assertEquals(setOf("bob", "carol"), friendshipLogs().map { it.content["pn"] }.toSet())
    }

    @Test
    fun aUserOnAConnectedServerIsAnsweredDirectly() {
        // Registering box2.localhost as a friend server lets a user there be answered directly. pn
        // then joins name and server with an underscore: carol_box2.localhost.
        config.friendServers["box2.localhost"] = AppConfigManager.Server()
        handler.accept(request("friend", "", "carol@box2.localhost"))
        awaitOnMainLooper { results == listOf("allow") && presenceTo("carol@box2.localhost", "subscribed") }
        assertEquals(mapOf("e" to "2", "pn" to "carol_box2.localhost", "res" to "0"), friendshipLog())

        handler.reject(request("friend", "carol_box2.localhost", "carol@box2.localhost"))
        awaitOnMainLooper { results == listOf("allow", "reject") && presenceTo("carol@box2.localhost", "unsubscribed") }
        assertEquals(mapOf("e" to "3", "pn" to "carol_box2.localhost", "res" to "0"), friendshipLog())
    }

    @Test
    fun unknownAndClosedAccountsGetTheirToasts() {
        // An unknown name gets add_new_user_failure and the closed account dave gets
        // the_account_was_logout. None of these calls the view or sends a presence with a
        // recipient.
        handler.accept(request("friend", "nobody"))
        awaitOnMainLooper { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.add_new_user_failure) }
        handler.reject(request("friend", "dave"))
        awaitOnMainLooper { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.the_account_was_logout) }
        // A lookup answered without its result gets the failure toast, on reject as on accept.
        handler.reject(request("friend", "erin"))
        awaitOnMainLooper { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.add_new_user_failure) }
        assertTrue(results.isEmpty() && XmppServer.presences.none { it.to != null })
    }

    @Test
    fun aGroupRequestIsHandedOnAsAnEvent() {
        // The test subscribes only for this case, and it unregisters in finally so a failed wait
        // does not leave it on the default bus.
        EventBusUtils.register(this)
        try {
            handler.reject(request("mucroom", "bob"))
            awaitOnMainLooper { events.isNotEmpty() }
        } finally {
            EventBusUtils.unregister(this)
        }
        // A group request calls showLoading and posts an event that carries the result and the
        // original notification bean.
        assertEquals("reject", events[0].result)
        assertTrue(loading)
        assertEquals("bob", events[0].notificationBean.requester)
    }

    @Test
    fun offServerModeAndAnUnconnectedServerStopWithADialog() {
        // Off-server mode stops at once with the server_off_hint dialog, so no waiting is needed.
        config.isOffServerModel = true
        handler.accept(request("friend", "bob"))
        assertEquals(activity.getString(R.string.server_off_hint), dialogTip())

        config.isOffServerModel = false
        // box9.localhost is not among the friend servers, so the box_content_60 dialog names it,
        // and its positive button dismisses it.
        handler.reject(request("friend", "erin_box9.localhost", "erin@box9.localhost"))
        assertEquals(activity.getString(R.string.box_content_60, "box9.localhost"), dialogTip())
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.btn_positive).performClick()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }
}
