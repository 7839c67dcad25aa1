/*
 * Drives FriendRequestActivity under Robolectric with bob signed in. Each screen is opened from an
 * intent that carries a notification type, the requester and an optional room. The test then
 * clicks accept or reject and waits on the main looper until the result text matches, along with
 * the presences, declines or friendship logs that XmppServer recorded. Every controller is kept in
 * screens, so each new open and the teardown first pause, stop and destroy the earlier screens
 * before sign-out.
 */
package ak.im.ui.activity

import ak.application.AKApplication
import ak.im.R
import android.content.Intent
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import testing.awaitOnMainLooper
import testing.friendshipLogs
import testing.signIn
import testing.signOut
import xmppserver.XmppServer

@RunWith(RobolectricTestRunner::class)
class FriendRequestActivityTest {
    @Before
    fun logIn() = signIn("bob")

    /**
     * Controllers of the screens still alive; both open and logOut empty it through closeScreens.
     */
    private val screens = mutableListOf<ActivityController<FriendRequestActivity>>()

    /** Closes the screens opened, so that none is left listening for events. */
    private fun closeScreens() {
        screens.forEach { it.pause().stop().destroy() }
        screens.clear()
    }

    @After
    fun logOut() {
        closeScreens()
        signOut()
    }

    /**
     * The type is appended to the notification prefix, so "friend" makes a friend request and
     * "mucroom" a group invite; room defaults to empty for the friend case.
     */
    private fun open(type: String, room: String = ""): FriendRequestActivity {
        val app = RuntimeEnvironment.getApplication()
        closeScreens()
        return Robolectric.buildActivity(FriendRequestActivity::class.java, Intent(app, FriendRequestActivity::class.java)
            .putExtra("notificationType", "friendsandmucrooms_notification.$type").putExtra("requester", "bob")
            .putExtra("roomJid", room)).also { screens.add(it) }.setup().get()
    }

    private fun FriendRequestActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun aFriendRequestIsAcceptedThroughTheScreen() {
        assertTrue(AKApplication.isAppHadLogin())
        val screen = open("friend")
        assertEquals("bob wants to be your friend.", screen.text(R.id.tv_request))
        screen.findViewById<TextView>(R.id.btn_accept).performClick()
        // Accepting a friend must produce both a subscribed and a subscribe presence to bob and at
        // least one friendship log, and the loop polls until all three hold at once.
        awaitOnMainLooper {
            screen.text(R.id.tv_result) == "Accepted." &&
                listOf("subscribed", "subscribe").all { type -> XmppServer.presences.any { it.to == "bob@localhost" && it.type == type } } &&
                friendshipLogs().isNotEmpty()
        }
    }

    @Test
    fun aGroupRequestIsDeclinedOrJoinedThroughTheScreen() {
        val screen = open("mucroom", "team@conference.localhost")
        assertEquals("bob invites you to the group team.", screen.text(R.id.tv_request))
        screen.findViewById<TextView>(R.id.btn_reject).performClick()
        awaitOnMainLooper { screen.text(R.id.tv_result) == "Rejected." }
        val decline = XmppServer.declines.single()
        assertEquals(listOf("team@conference.localhost", "bob@localhost"), listOf(decline.to, decline.inviter))
        // Once the reject result is shown, the latest dialog is no longer showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        // Opening again closes the first screen through closeScreens before the accept is tried.
        val again = open("mucroom", "team@conference.localhost")
        again.findViewById<TextView>(R.id.btn_accept).performClick()
        awaitOnMainLooper { again.text(R.id.tv_result) == "Accepted." }
        // Joining sends a presence to the room JID with alice as the resource.
        assertTrue(XmppServer.presences.any { it.to == "team@conference.localhost/alice" })
    }
}
