package ak.im.sdk.manager

import net.NetChangedCallBack
import org.junit.Assert.assertEquals
import org.junit.Test

class NetChangeCallbacksTest {
    private class Counter : NetChangedCallBack {
        var changes = 0
        override fun onChange() {
            changes++
        }
    }

    /** Registers a twice and b once, drops b, notifies, drops a, notifies: a hears one change. */
    private fun tellsEachRegisteredCallbackOnce(register: (NetChangedCallBack) -> Unit,
                                                unregister: (NetChangedCallBack) -> Unit, notify: () -> Unit) {
        val a = Counter()
        val b = Counter()
        register(a)
        register(a)
        register(b)
        unregister(b)
        notify()
        unregister(a)
        notify()
        assertEquals(1, a.changes)
        assertEquals(0, b.changes)
    }

    @Test
    fun callBackManagerTellsEachRegisteredCallbackOnce() = with(CallBackManager.instance) {
        tellsEachRegisteredCallbackOnce(::registerNetChangedCallBack, ::unregisterNetChangedCallBack, ::notifyNetChanged)
    }

    @Test
    fun netChangeNotifierTellsEachRegisteredCallbackOnce() = with(NetChangeNotifier.instance) {
        tellsEachRegisteredCallbackOnce(::registerNetChangedCallBack, ::unregisterNetChangedCallBack, ::notifyNetChanged)
    }
}
