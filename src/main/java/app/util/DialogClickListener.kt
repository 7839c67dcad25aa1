/*
 * Forwards each click to AKTools.handleEditDialogClick with the edit field, activity, dialog,
 * label, text, callback and clicked view, so all click handling lives in that one method.
 */
package app.util

import ak.im.uitls.AKTools
import ak.view.AKeyDialog
import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.internal.Ref

class DialogClickListener(
    val editText: EditText,
    val context: Activity,
    val ref: Ref.ObjectRef<Pair<Int, Int>>,
    val text: String,
    val dialog: AKeyDialog,
    val tvModify: TextView,
    val modifyShow: (String) -> Unit
):View.OnClickListener{
    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    override fun onClick(v: View?) {
        // ref is a shared Ref.ObjectRef, so any Pair the handler stores in ref.element is seen by
        // every holder of the same ref.
        AKTools.handleEditDialogClick(
            editText,
            context,
            ref,
            text,
            dialog,
            tvModify,
            modifyShow,
            v
        )
    }
}
