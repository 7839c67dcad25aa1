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

    @Test
    fun callBackManagerTellsEachRegisteredCallbackOnce() {
        val a = Counter()
        val b = Counter()
        CallBackManager.instance.registerNetChangedCallBack(a)
        CallBackManager.instance.registerNetChangedCallBack(a)
        CallBackManager.instance.registerNetChangedCallBack(b)
        CallBackManager.instance.unregisterNetChangedCallBack(b)
        CallBackManager.instance.notifyNetChanged()
        CallBackManager.instance.unregisterNetChangedCallBack(a)
        CallBackManager.instance.notifyNetChanged()
        assertEquals(1, a.changes)
        assertEquals(0, b.changes)
    }

    @Test
    fun netChangeNotifierTellsEachRegisteredCallbackOnce() {
        val a = Counter()
        val b = Counter()
        NetChangeNotifier.instance.registerNetChangedCallBack(a)
        NetChangeNotifier.instance.registerNetChangedCallBack(a)
        NetChangeNotifier.instance.registerNetChangedCallBack(b)
        NetChangeNotifier.instance.unregisterNetChangedCallBack(b)
        NetChangeNotifier.instance.notifyNetChanged()
        NetChangeNotifier.instance.unregisterNetChangedCallBack(a)
        NetChangeNotifier.instance.notifyNetChanged()
        assertEquals(1, a.changes)
        assertEquals(0, b.changes)
    }
}
