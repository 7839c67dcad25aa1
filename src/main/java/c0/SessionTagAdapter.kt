/*
 * Binds SessionModelForTag rows into item_session_tag views, with mode choosing which parts show.
 * Mode 1 shows only the close button, mode 2 shows the header and check box, and mode 0 shows
 * neither. Check and close presses go to callbacks with the holder's current position. Checking
 * doesn't write isCheck back, which leaves that to the check callback.
 */
package c0

import ak.im.R
import ak.im.module.SessionModelForTag
import ak.im.utils.ResourceUtils
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * Chats and filter types, one row each. Mode 0 lists them; mode 1 is the strip of chosen ones,
 * each with a close button; mode 2 ticks them, under the titles their models head.
 */
class SessionTagAdapter(private val context: Context, private val list: List<SessionModelForTag>, private val mode: Int) :
    RecyclerView.Adapter<SessionTagAdapter.Holder>() {
    private var checkFunction: ((Int, Boolean, SessionModelForTag) -> Unit)? = null
    private var closeFunction: ((Int) -> Unit)? = null

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.tv_title)
        val name: TextView = view.findViewById(R.id.tv_name)
        val check: CheckBox = view.findViewById(R.id.cb_check)
        val close: View = view.findViewById(R.id.btn_close)
    }

    fun setCheckFunction(function: (Int, Boolean, SessionModelForTag) -> Unit) {
        checkFunction = function
    }

    fun setCloseFunction(function: (Int) -> Unit) {
        closeFunction = function
    }

    override fun getItemCount(): Int = list.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_session_tag, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val model = list[position]
        holder.name.text = model.name
        // showTitle picks the header: 0 means none, 1 means the filters title, and any other value
        // means the chats title. Outside mode 2 the header is always hidden.
        val title = if (mode == 2) model.showTitle else 0
        holder.title.visibility = if (title == 0) View.GONE else View.VISIBLE
        if (title != 0) {
            holder.title.text = ResourceUtils.getString(context,
                if (title == 1) R.string.lng_session_folder_filters else R.string.lng_session_folder_chats)
        }
        holder.check.visibility = if (mode == 2) View.VISIBLE else View.GONE
        // The listener is cleared before isChecked is set, so rebinding a recycled row doesn't
        // fire the callback for the model it showed before.
        holder.check.setOnCheckedChangeListener(null)
        holder.check.isChecked = model.isCheck
        // The model is captured when the row is bound and passed along with the position and the
        // new state.
        holder.check.setOnCheckedChangeListener { _, checked ->
            checkFunction?.invoke(holder.adapterPosition, checked, model)
        }
        holder.close.visibility = if (mode == 1) View.VISIBLE else View.GONE
        holder.close.setOnClickListener { closeFunction?.invoke(holder.adapterPosition) }
    }
}
