package ak.im.module

/** A user of the app's server. */
class User {
    var akeyId: String = ""
}
