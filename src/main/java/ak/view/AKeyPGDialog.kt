/*
 * Shows the dialog_pg layout in a dialog that the back key cannot cancel; setMessage fills its
 * single text line.
 */
package ak.view

import ak.im.R
import android.app.Dialog
import android.content.Context
import android.widget.TextView

/** A waiting dialog: a spinner and a line of text. */
class AKeyPGDialog(context: Context) : Dialog(context) {
    init {
        setContentView(R.layout.dialog_pg)
        setCancelable(false)
    }

    fun setMessage(message: CharSequence?) {
        findViewById<TextView>(R.id.tv_message).text = message
    }
}
