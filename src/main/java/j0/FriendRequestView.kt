/*
 * Callback contract that a request screen implements, so the code handling a request can report
 * its outcome for a message or show a loading state.
 */
package j0

import ak.im.module.ChatMessage

/** The screen showing a request: told the outcome ("allow" or "reject"), or to wait. */
interface FriendRequestView {
    fun handleFriendRequestResult(message: ChatMessage, result: String)

    fun showLoading()
}
