/*
 * Fields start empty and are filled one by one, as FriendRequestActivity does from its intent.
 */
package ak.im.module

/** A friend or group notification: its type, who asked (name and jid), and for a group request the room's jid. */
class NotificationBean {
    var notificationType: String = ""
    var requester: String = ""
    var requesterJid: String = ""
    var roomJid: String = ""
}
