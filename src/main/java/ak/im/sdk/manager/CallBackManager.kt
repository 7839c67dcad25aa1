package ak.im.sdk.manager

import net.NetChangedCallBack
import java.lang.ref.Reference
import java.lang.ref.WeakReference
import java.util.WeakHashMap

class CallBackManager {

    // Weak keys, so a callback that is never unregistered does not keep its owner alive.
    private val netChangedCallbacks: WeakHashMap<NetChangedCallBack, Reference<NetChangedCallBack>> =
        WeakHashMap<NetChangedCallBack, Reference<NetChangedCallBack>>()

    fun notifyNetChanged(){
        // A copy is walked, so a callback may register or unregister from its onChange.
        netChangedCallbacks.values.toList().forEach {
            // Callbacks whose weak reference has been cleared are skipped.
            it.get()?.onChange()
        }
    }

    fun registerNetChangedCallBack(callBack: NetChangedCallBack){
        val callBackReference = WeakReference<NetChangedCallBack>(callBack)
        // Registering the same callback again replaces its entry, so it is notified once per
        // change.
        callBackReference.get()?.let {
            netChangedCallbacks[it] = callBackReference
        }
    }

    fun unregisterNetChangedCallBack(callBack: NetChangedCallBack){
        netChangedCallbacks.remove(callBack)
    }

    companion object {
        /**
         * A shared instance created on first access.
         */
        val instance : CallBackManager by lazy { CallBackManager() }
    }
}
