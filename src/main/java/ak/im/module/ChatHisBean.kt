package ak.im.module

/** A recent chat; with is the jid of the other side. */
class ChatHisBean(val with: String?)
