/*
 * Every field starts as "", so fields absent from stored JSON stay empty.
 */
package ak.im.module

/** A chat session: the jid on the other side, its id, its type (single, group, bot, feedback...) and name. */
class AKSessionBean {
    var with: String = ""
    var sessionId: String = ""
    var chatType: String = ""
    var name: String = ""
}
