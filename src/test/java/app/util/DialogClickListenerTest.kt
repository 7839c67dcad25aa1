/*
 * Checks that a DialogClickListener, set as both buttons of a shown AKeyDialog, copies the typed
 * text to the label and to its callback only when confirm is pressed with a new name of allowed
 * length. Every other path leaves the label and the callback alone. JUnit builds a fresh instance
 * for each test, so each one starts with the dialog shown, the label and the old name at "Ann",
 * and nothing recorded.
 */
package app.util

import ak.im.R
import ak.view.AKeyDialog
import android.app.Activity
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import kotlin.jvm.internal.Ref

@RunWith(RobolectricTestRunner::class)
class DialogClickListenerTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val dialog = AKeyDialog(activity)
    private val editText = dialog.setEditText("Ann")
    private val tvModify = TextView(activity).apply { text = "Ann" }
    private val told = mutableListOf<String>()
    /**
     * The allowed length is 1 to 5, so "Bob" (3) passes and "Roberta" (7) is refused with a toast.
     */
    private val limit = Ref.ObjectRef<Pair<Int, Int>>().apply { element = 1 to 5 }
    private val listener = DialogClickListener(editText, activity, limit, "Ann", dialog, tvModify) { told.add(it) }

    init {
        dialog.setPositiveButton("OK", listener)
        dialog.setNegativeButton("Cancel", listener)
        dialog.show()
    }

    /**
     * The text is typed first and the button clicked after, so the listener reads the new text.
     */
    private fun click(id: Int, typed: String) {
        editText.setText(typed)
        dialog.findViewById<Button>(id).performClick()
    }

    @Test
    fun confirmAppliesTheTypedText() {
        click(R.id.btn_positive, "Bob")
        assertEquals("Bob", tvModify.text.toString())
        assertEquals(listOf("Bob"), told)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun confirmRefusesTextOutsideTheLengthLimits() {
        click(R.id.btn_positive, "Roberta")
        assertEquals("Enter 1 to 5 characters.", ShadowToast.getTextOfLatestToast())
        assertEquals("Ann", tvModify.text.toString())
        assertTrue(told.isEmpty() && dialog.isShowing)
    }

    @Test
    fun cancelOrUnchangedTextOnlyCloses() {
        click(R.id.btn_negative, "Bob")
        assertFalse(dialog.isShowing)
        dialog.show()
        // Confirming the old name "Ann" closes the dialog without a change or a callback.
        click(R.id.btn_positive, "Ann")
        assertFalse(dialog.isShowing)
        assertEquals("Ann", tvModify.text.toString())
        assertTrue(told.isEmpty())
    }

    @Test
    fun aClickWithoutAViewDoesNothing() {
        editText.setText("Bob")
        listener.onClick(null)
        assertEquals("Ann", tvModify.text.toString())
        assertTrue(told.isEmpty() && dialog.isShowing)
    }
}
