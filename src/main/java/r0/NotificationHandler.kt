/*
 * Callback contract with one method per answer, each given the chat message that carries the
 * request.
 */
package r0

import ak.im.module.ChatMessage

/** Answers a friend or group request notification. */
interface NotificationHandler {
    fun accept(chatMessage: ChatMessage)

    fun reject(chatMessage: ChatMessage)
}
