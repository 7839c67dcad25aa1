/*
 * Filters the chooser's list as the user types. After each change it refills the fragment's
 * bindShowList in place from allList, comparing names without regard to case, and has the adapter
 * redraw.
 */
package ak.im.ui.fragment

import android.text.Editable
import android.text.TextWatcher

/** Shows the chooser only the entries whose names hold the typed text; all of them when it is empty. */
class FilterTextWatcher(private val fragment: ChooseSessionForTagFragment) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        // A null Editable or text of only spaces counts as empty, and every name contains the
        // empty text.
        val text = s?.toString()?.trim().orEmpty()
        fragment.bindShowList.clear()
        fragment.allList.filterTo(fragment.bindShowList) { it.name.contains(text, ignoreCase = true) }
        fragment.showAdapter?.notifyDataSetChanged()
    }
}
