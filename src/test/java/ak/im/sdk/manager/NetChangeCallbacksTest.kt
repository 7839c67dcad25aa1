/*
 * Runs the same two scenarios against both CallBackManager and NetChangeNotifier, through function
 * references to their register, unregister and notify methods. One checks that a callback
 * registered twice is told once and that unregistering stops delivery. The other checks that
 * callbacks unregistering during a notify don't make the rest be skipped, and that a callback
 * nobody else references can be garbage collected.
 */
package ak.im.sdk.manager

import java.lang.ref.WeakReference
import net.NetChangedCallBack
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class NetChangeCallbacksTest {
    /**
     * Counts onChange calls so the assertions can read how often each callback was told.
     */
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
        // The second registration must not double delivery: a ends with exactly one change, from
        // the first notify only.
        register(a)
        register(b)
        unregister(b)
        notify()
        unregister(a)
        notify()
        assertEquals(1, a.changes)
        assertEquals(0, b.changes)
    }

    /** Registers a callback and drops it without unregistering; returns a probe of it. */
    private fun registerAndDrop(register: (NetChangedCallBack) -> Unit) = WeakReference(Counter().also(register))

    /**
     * Callbacks that unregister themselves while told don't stop the others being told, and one
     * that is dropped without unregistering is let go.
     */
    private fun survivesRemovalWhileTellingAndLetsGoOfDropped(register: (NetChangedCallBack) -> Unit,
                                                              unregister: (NetChangedCallBack) -> Unit, notify: () -> Unit) {
        val counter = Counter()
        // Each of these three removes itself inside onChange, so the notifier's collection shrinks
        // while it is being walked. The counter, registered last, must still be told both times.
        val leaving = List(3) { object : NetChangedCallBack { override fun onChange() = unregister(this) } }
        leaving.forEach(register)
        register(counter)
        // The finally block unregisters everything even when notify throws, so nothing is left
        // behind in the shared singleton for later tests.
        try {
            notify()
            notify()
        } finally {
            (leaving + counter).forEach(unregister)
        }
        assertEquals(2, counter.changes)

        // Created inside registerAndDrop so no local variable in this frame keeps the Counter
        // reachable.
        val dropped = registerAndDrop(register)
        // Up to 50 collections, 20 ms apart. System.gc is only a request, so the loop retries
        // until the weak reference clears.
        repeat(50) { if (dropped.get() != null) { System.gc(); Thread.sleep(20) } }
        assertNull(dropped.get())
    }

    @Test
    fun callBackManagerSurvivesRemovalWhileTellingAndLetsGoOfDropped() = with(CallBackManager.instance) {
        survivesRemovalWhileTellingAndLetsGoOfDropped(::registerNetChangedCallBack, ::unregisterNetChangedCallBack, ::notifyNetChanged)
    }

    @Test
    fun netChangeNotifierSurvivesRemovalWhileTellingAndLetsGoOfDropped() = with(NetChangeNotifier.instance) {
        survivesRemovalWhileTellingAndLetsGoOfDropped(::registerNetChangedCallBack, ::unregisterNetChangedCallBack, ::notifyNetChanged)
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
