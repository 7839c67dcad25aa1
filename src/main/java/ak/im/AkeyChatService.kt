/*
 * get throws IllegalStateException until init has run, so init must come first; sendStopService
 * does nothing before init.
 */
package ak.im

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/** The app's background service, and the holder of the app context that the code reaches. */
class AkeyChatService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private var appContext: Context? = null

        @JvmStatic
        fun init(context: Context) {
            // It keeps the application context rather than the one passed in, so an activity
            // handed to init is not held for the life of the process.
            appContext = context.applicationContext ?: context
        }

        @JvmStatic
        fun get(): Context = appContext ?: throw IllegalStateException("app context not set")

        /** Stops the service; the flags say why the app stops it. */
        @JvmStatic
        fun sendStopService(isLogout: Boolean, isKicked: Boolean, isExit: Boolean) {
            val context = appContext ?: return
            context.stopService(Intent(context, AkeyChatService::class.java))
        }
    }
}
