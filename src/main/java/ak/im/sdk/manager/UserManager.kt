package ak.im.sdk.manager

import ak.im.module.User

/** The app's users: the one signed in, and those it knows. */
class UserManager private constructor() {
    /** The signed-in user, or null. */
    @Volatile
    var userMe: User? = null

    companion object {
        private val shared by lazy { UserManager() }

        @JvmStatic
        fun getInstance(): UserManager = shared
    }
}
