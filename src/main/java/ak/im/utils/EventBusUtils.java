/*
 * Wraps the default greenrobot EventBus so callers need no checks of their own. register skips
 * objects that are already registered, because EventBus throws on a second registration. sendEvent
 * posts only when hasSubscriberForEvent finds a subscriber and reports whether it posted.
 * sendEventStick always posts sticky and returns true.
 */
package ak.im.utils;

import org.greenrobot.eventbus.EventBus;

public class EventBusUtils {


    public static boolean isNeedSend(Object resultEvent) {
        boolean isNeedSend = false;
        // A null event returns false without touching the bus.
        if (resultEvent != null) {
            isNeedSend = EventBus.getDefault().hasSubscriberForEvent(resultEvent.getClass());
        }
        return isNeedSend;
    }

    public static void register(Object view) {
        if (!EventBus.getDefault().isRegistered(view)) {
            EventBus.getDefault().register(view);
        }
    }

    public static boolean sendEvent(Object resultEvent) {
        boolean isSend = false;
        if (isNeedSend(resultEvent)) {
            EventBus.getDefault().post(resultEvent);
            isSend = true;
        }
        return isSend;
    }

    public static boolean sendEventStick(Object object) {
        EventBus.getDefault().postSticky(object);
        return true;
    }

    public static void unregister(Object view) {
        EventBus.getDefault().unregister(view);
    }


}
