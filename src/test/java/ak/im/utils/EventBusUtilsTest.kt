/*
 * Checks EventBusUtils against the default EventBus. sendEvent reports whether any subscriber
 * received the event, and a second register of the same listener adds no second delivery. A sticky
 * event reaches a sticky subscriber that registers later.
 */
package ak.im.utils

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class EventBusUtilsTest {
    class Ping(val text: String)

    class Listener {
        val got = mutableListOf<String>()

        @Subscribe
        fun onPing(ping: Ping) {
            got.add(ping.text)
        }
    }

    class StickyListener {
        val got = mutableListOf<String>()

        @Subscribe(sticky = true)
        fun onPing(ping: Ping) {
            got.add(ping.text)
        }
    }

    @Test
    fun sendsOnlyWhenSomeoneListens() {
        // With no subscriber for Ping, the event is reported as not delivered.
        assertFalse(EventBusUtils.sendEvent(Ping("lost")))
        val listener = Listener()
        EventBusUtils.register(listener)
        // Registering twice must not deliver twice: got ends with one entry.
        EventBusUtils.register(listener)
        assertTrue(EventBusUtils.sendEvent(Ping("one")))
        EventBusUtils.unregister(listener)
        assertFalse(EventBusUtils.sendEvent(Ping("two")))
        assertEquals(listOf("one"), listener.got)
    }

    @Test
    fun stickyEventReachesALaterListener() {
        EventBusUtils.sendEventStick(Ping("kept"))
        val listener = StickyListener()
        EventBusUtils.register(listener)
        EventBusUtils.unregister(listener)
        // Clears sticky events so kept cannot reach sticky subscribers in other tests.
        EventBus.getDefault().removeAllStickyEvents()
        assertEquals(listOf("kept"), listener.got)
    }
}
