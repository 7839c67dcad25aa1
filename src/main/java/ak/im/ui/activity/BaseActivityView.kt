/*
 * Two layers of view contracts: BaseActivityView for presenters that need an activity and an
 * alert, and IBaseActivity, which adds a waiting dialog. ActivitySupport implements both.
 */
package ak.im.ui.activity

import android.app.Activity
import android.view.View

/** What presenters ask of the activity they work for. */
interface BaseActivityView {
    fun getActivity(): Activity

    fun showAlertDialog(message: String?, button: String?, listener: (View) -> Unit, cancelable: Boolean)

    fun dismissAlertDialog()
}

/** An activity's dialogs, as its helpers reach them. */
interface IBaseActivity : BaseActivityView {
    /** A waiting dialog with the message, until dismissPGDialog. */
    fun showPGDialog(message: String?)

    fun dismissPGDialog()
}
