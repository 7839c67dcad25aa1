package event

/** Asks whoever is subscribed to show a toast. */
class ToastEvent(val message: String?)

object ToastEventFactory {
    @JvmStatic
    fun newToastEvent(message: String?): ToastEvent = ToastEvent(message)
}
