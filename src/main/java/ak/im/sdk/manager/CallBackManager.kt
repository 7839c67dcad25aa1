package ak.im.sdk.manager

import net.NetChangedCallBack
import java.lang.ref.Reference
import java.lang.ref.WeakReference

class CallBackManager {

    private val netChangedCallbacks: HashMap<NetChangedCallBack, Reference<NetChangedCallBack>> =
        HashMap<NetChangedCallBack, Reference<NetChangedCallBack>>()

    fun notifyNetChanged(){
        netChangedCallbacks.forEach {
            // Callbacks whose weak reference has been cleared are skipped.
            it.value.get()?.onChange()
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
