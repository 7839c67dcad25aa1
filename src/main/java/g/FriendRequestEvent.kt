package g

import ak.im.module.ChatMessage
import ak.im.module.NotificationBean

/** A group request answered by the user: result is "allow" or "reject". */
class FriendRequestEvent(val chatMessage: ChatMessage, val notificationBean: NotificationBean, val result: String)
