/*
 * Predicate that matches a chat message when its mSeqNO is in the given seqNos list.
 */
package ak.im.sdk.manager

import ak.im.module.ChatMessage

class AKCUnConfirmedTopMessageProviderRemoveFilter(private val seqNos:List<Long>):(ChatMessage) -> Boolean {
    override fun invoke(message: ChatMessage): Boolean=seqNos.contains(message.mSeqNO)

}
