/*
 * Wraps a Dialog on the dialog_akey layout. Each setter looks its view up in that layout and fills
 * it; the text field and buttons are also made visible, so anything never set keeps the layout's
 * own visibility.
 */
package ak.view

import ak.im.R
import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

/** The app's dialog: a tip, a text field and up to two buttons, each shown once it is set. */
class AKeyDialog(context: Context) : Dialog(context) {
    init {
        setContentView(R.layout.dialog_akey)
    }

    fun setTip(tip: CharSequence?) {
        findViewById<TextView>(R.id.tv_tip).text = tip
    }

    /** Shows the text field holding [text] and hands it back. */
    fun setEditText(text: CharSequence?): EditText =
        findViewById<EditText>(R.id.et_edit).apply {
            setText(text)
            visibility = View.VISIBLE
        }

    fun setPositiveButton(text: CharSequence?, listener: View.OnClickListener) {
        setButton(R.id.btn_positive, text, listener)
    }

    fun setNegativeButton(text: CharSequence?, listener: View.OnClickListener) {
        setButton(R.id.btn_negative, text, listener)
    }

    /**
     * Shared by both buttons: it sets the text and listener, then shows the button. Calling it
     * again replaces the earlier listener.
     */
    private fun setButton(id: Int, text: CharSequence?, listener: View.OnClickListener) {
        findViewById<Button>(id).apply {
            this.text = text
            setOnClickListener(listener)
            visibility = View.VISIBLE
        }
    }
}
