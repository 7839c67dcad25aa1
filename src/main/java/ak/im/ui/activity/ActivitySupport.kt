/*
 * Gives every activity at most one alert dialog and one waiting dialog at a time, through the
 * IBaseActivity methods that presenters and helpers call.
 */
package ak.im.ui.activity

import ak.view.AKeyDialog
import ak.view.AKeyPGDialog
import android.app.Activity
import android.view.View
import androidx.fragment.app.FragmentActivity

/** The base of the app's activities: it is its own IBaseActivity. */
open class ActivitySupport : FragmentActivity(), IBaseActivity {
    private var alertDialog: AKeyDialog? = null
    private var pgDialog: AKeyPGDialog? = null

    val iBaseActivity: IBaseActivity
        get() = this

    override fun getActivity(): Activity = this

    override fun showAlertDialog(message: String?, button: String?, listener: (View) -> Unit, cancelable: Boolean) {
        // Showing a new dialog first dismisses the current one, so a second call never leaves an
        // older dialog open and out of reach.
        dismissAlertDialog()
        alertDialog = AKeyDialog(this).apply {
            setTip(message)
            setPositiveButton(button) { listener(it) }
            setCancelable(cancelable)
            show()
        }
    }

    override fun dismissAlertDialog() {
        alertDialog?.dismiss()
        // The field is cleared after dismissing, so a second dismiss does nothing.
        alertDialog = null
    }

    override fun showPGDialog(message: String?) {
        dismissPGDialog()
        pgDialog = AKeyPGDialog(this).apply {
            setMessage(message)
            show()
        }
    }

    override fun dismissPGDialog() {
        pgDialog?.dismiss()
        pgDialog = null
    }
}

/** The base of the app's older activities. */
open class OldActivity : ActivitySupport()
