/*
 * Runs a friend request through the real connection code under Robolectric. XmppServer listens on
 * port 5222 with two accounts, the first signs in, FriendRequestActivity opens for a friend
 * notification from the second, and its accept button is clicked. The run then waits for a result
 * text and for two presences addressed to the requester, and saves the screen plus the server's
 * presence log.
 */
package ak.im

import ak.im.sdk.manager.XMPPConnectionManager
import ak.im.ui.activity.FriendRequestActivity
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import xmppserver.XmppServer

/**
 * A friend request answered in the app's host, Robolectric (not part of the test suite): the XMPP
 * stand-in starts and knows alice and bob, alice signs in through XMPPConnectionManager.login, the
 * request screen opens with bob's friend request, and Accept is pressed. The screen goes to
 * target/friend-request.png, and its text with the presences the server received to
 * target/friend-request.txt. Run: mvn -B -q test -Dtest=FriendRequestStart
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class FriendRequestStart {
    companion object {
        @JvmStatic
        @BeforeClass
        fun startStandIns() {
            // The stand-ins from stubs/ that the app reaches start here, before the application.
            standin.https.HttpsStandIn.ensureStarted()
            // Port 5222 is the standard XMPP client port. The accounts are registered right after
            // the server starts, within the same BeforeClass and before any login.
            XmppServer.start(5222)
            for (name in listOf("alice", "bob")) XmppServer.accounts[name] = XmppServer.Account(name, "pw", "$name@localhost")
        }
    }

    @Test
    fun acceptAFriendRequest() {
        val app = RuntimeEnvironment.getApplication()
        // Signs in before the activity is built, so the connection already exists when accept is
        // clicked.
        XMPPConnectionManager.getInstance().login("alice", "pw")
        val activity = Robolectric.buildActivity(FriendRequestActivity::class.java, Intent(app, FriendRequestActivity::class.java)
            .putExtra("notificationType", "friendsandmucrooms_notification.friend").putExtra("requester", "bob")).setup().get()
        activity.findViewById<TextView>(R.id.btn_accept).performClick()
        val result = activity.findViewById<TextView>(R.id.tv_result)
        for (i in 0 until 500) {
            shadowOf(Looper.getMainLooper()).idle()
            // Waits for both the on-screen result and at least two presences addressed to the
            // requester, for up to about ten seconds.
            if (result.text.isNotEmpty() && XmppServer.presences.count { it.to == "bob@localhost" } >= 2) break
            Thread.sleep(20)
        }
        // A presence with no recipient is written as (all).
        writeScreen(activity.window.decorView, "friend-request",
            listOf("Presences the server received:") + XmppServer.presences.map { "${it.from} -> ${it.to ?: "(all)"}: ${it.type}" })
        println("${activity.javaClass.name} answered bob: target/friend-request.png, target/friend-request.txt")
    }
}
