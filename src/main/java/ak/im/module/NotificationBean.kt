package ak.im.module

/** A friend or group notification: its type, and who asked (name and jid). */
class NotificationBean {
    var notificationType: String = ""
    var requester: String = ""
    var requesterJid: String = ""
}
