/*
 * Holds a shared click handler for a dialog that edits one text value, checks the new value's
 * length and reports it to the caller.
 */
package ak.im.uitls

import ak.im.R
import ak.im.utils.ResourceUtils
import ak.view.AKeyDialog
import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.util.ToastUtil
import kotlin.jvm.internal.Ref

object AKTools {
    /**
     * The edit dialog's clicks. Cancel closes the dialog. Confirm closes it at once when the typed
     * text is still [text]; other text needs a length within ref's (min, max), else a toast says
     * so and the dialog stays; text that passes shows in tvModify and is told to modifyShow.
     * A click without a view does nothing.
     */
    fun handleEditDialogClick(editText: EditText, activity: Activity, ref: Ref.ObjectRef<Pair<Int, Int>>,
                              text: String, dialog: AKeyDialog, tvModify: TextView, modifyShow: (String) -> Unit, view: View?) {
        when (view?.id) {
            R.id.btn_negative -> dialog.dismiss()
            R.id.btn_positive -> {
                // The typed text is compared untrimmed, so added spaces count as a change and
                // count toward the length.
                val typed = editText.text.toString()
                if (typed != text) {
                    // The limits are read from ref.element at click time, so the caller can change
                    // them while the dialog is open.
                    val (min, max) = ref.element
                    // The range is inclusive: with (2, 10), lengths 2 and 10 pass, while 11 gets
                    // the toast with 2 and 10 filled in.
                    if (typed.length !in min..max) {
                        ToastUtil.showToast(activity, ResourceUtils.getString(activity, R.string.edit_length_limit).format(min, max))
                        return
                    }
                    tvModify.text = typed
                    modifyShow.invoke(typed)
                }
                dialog.dismiss()
            }
        }
    }
}
