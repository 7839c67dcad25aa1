/*
 * Carries a toast's text. The factory builds one either from a string or from a string resource
 * id, which StringResUtils resolves when the event is created.
 */
package event

import ak.im.utils.StringResUtils

/** Asks whoever is subscribed to show a toast. */
class ToastEvent(val message: String?)

object ToastEventFactory {
    @JvmStatic
    fun newToastEvent(message: String?): ToastEvent = ToastEvent(message)

    /** A toast of the app's string with that id. */
    @JvmStatic
    fun newToastEvent(id: Int): ToastEvent = ToastEvent(StringResUtils.getStrByResId(id))
}
