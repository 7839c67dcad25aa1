/*
 * notificationBean starts as an empty bean, so callers can fill it at once.
 */
package ak.im.module

/** A chat message; mSeqNO is its sequence number in the chat. */
class ChatMessage {
    var mSeqNO: Long = 0
    var notificationBean: NotificationBean = NotificationBean()
}
