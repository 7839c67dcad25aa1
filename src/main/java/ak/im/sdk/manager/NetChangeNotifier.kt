package ak.im.sdk.manager

import java.lang.ref.WeakReference
import java.util.WeakHashMap
import net.NetChangedCallBack

class NetChangeNotifier private constructor() {

    /**
     * The callback is also the key, held weakly, so one that is never unregistered can still be
     * collected with its owner.
     */
    private val callbacks: WeakHashMap<NetChangedCallBack, WeakReference<NetChangedCallBack>> =
        WeakHashMap()

    /**
     * 网络状态改变，回调所有观察者网络状态改变事件
     */
    fun notifyNetChanged() {
        // Cleared references are skipped; the map drops their entries itself. A copy is walked,
        // so a callback may register or unregister from its onChange.
        callbacks.values.toList().forEach { value ->
            value.get()?.onChange()
        }
    }

    /**
     * 注册网络改变回调接口
     *
     * @param callback
     * 要注册的接口
     */
    fun registerNetChangedCallBack(callback: NetChangedCallBack) {
        val weakReference = WeakReference(callback)
        val cb = weakReference.get()
        if (cb != null) {
            // Registering the same callback again replaces its entry.
            callbacks[cb] = weakReference
        }
    }

    /**
     * 反注册网络改变回调接口
     *
     * @param callback
     * 要反注册的接口
     */
    fun unregisterNetChangedCallBack(callback: NetChangedCallBack) {
        callbacks.remove(callback)
    }

    companion object {
        /**
         * 获取实例
         *
         * @return 实例
         */
        val instance: NetChangeNotifier by lazy { NetChangeNotifier() }
    }
}
