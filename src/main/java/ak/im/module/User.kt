package ak.im.module

/** A user: the name the app shows and finds them by, and their jid. */
class User(var name: String, var jid: String)
