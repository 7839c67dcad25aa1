/*
 * name and jid come from the constructor; akeyId stays empty until it is set.
 */
package ak.im.module

/** A user: the name the app shows and finds them by, their jid, and their account id. */
class User(var name: String, var jid: String) {
    var akeyId: String = ""
}
