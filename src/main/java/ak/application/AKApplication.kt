/*
 * Starts the app's shared parts in the order they depend on each other, then keeps process-wide
 * state: the activity currently on top, the sign-in flag and the transfer error map. Toast events
 * posted on the EventBus end up in onToastEvent. doPreparedWorkBeforeExit clears the sign-in flag
 * and writes out the buffered log lines before it runs its callback.
 */
package ak.application

import ak.im.AkeyChatService
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.LogBufferManager
import ak.im.utils.EventBusUtils
import ak.im.utils.LocaleManager
import com.alibaba.fastjson.JSONObject
import android.app.Activity
import android.app.Application
import android.os.Bundle
import app.util.RemoteConfig
import app.util.ServerResources
import app.util.ToastUtil
import event.ToastEvent
import org.greenrobot.eventbus.Subscribe
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

class AKApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // This runs first because the getInstance call below builds AppConfigManager from
        // AkeyChatService.get, which throws IllegalStateException until init has run.
        AkeyChatService.init(this)
        registerActivityLifecycleCallbacks(TopActivityTracker)
        languageResources = ServerResources(resources, this)
        languageResources.init(LocaleManager.getInstance(this).currentLocale, AppConfigManager.getInstance().bigVersion)
        RemoteConfig.initConfig()
        EventBusUtils.register(this)
    }

    @Subscribe
    fun onToastEvent(event: ToastEvent) {
        ToastUtil.showToast(this, event.message)
    }

    /** Work before the app exits: the session ends and the log is written out; then done runs. */
    fun doPreparedWorkBeforeExit(type: Int, done: Runnable?) {
        // The flag is cleared before the flush and the callback, so whatever done runs already
        // sees the app as signed out.
        appHadLogin = false
        LogBufferManager.getInstance().flush()
        done?.run()
    }

    private object TopActivityTracker : ActivityLifecycleCallbacks {
        override fun onActivityResumed(activity: Activity) {
            // A weak reference, so the tracker never keeps a finished activity alive.
            topActivity = WeakReference(activity)
        }

        override fun onActivityDestroyed(activity: Activity) {
            // The comparison is by identity, so only the held activity clears it: after A and then
            // B resume, destroying A leaves B on top.
            if (topActivity?.get() === activity) topActivity = null
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    }

    companion object {
        /** The strings of the server's language packs, over the app's own resources. */
        lateinit var languageResources: ServerResources

        /** The server name the user searched for last. */
        var searchedName: String = ""

        /** Set once the user has signed in (XMPPConnectionManager.login), cleared before exit. */
        internal var appHadLogin = false
        private var bnOffLine = false
        private var topActivity: WeakReference<Activity>? = null

        @JvmStatic
        fun isAppHadLogin(): Boolean = appHadLogin

        @JvmStatic
        fun isBnOffLine(): Boolean = bnOffLine

        /** The activity last resumed and not yet destroyed. */
        @JvmStatic
        fun getTopActivity(): Activity? = topActivity?.get()

        /**
         * The live map is handed out, so callers add and remove entries directly; because it is
         * concurrent, they can do so from any thread.
         */
        private val errorMap = ConcurrentHashMap<String, JSONObject>()

        /** Errors of the downloads and uploads under way, by their key. */
        @JvmStatic
        fun getErrorMap(): MutableMap<String, JSONObject> = errorMap
    }
}
