/*
 * Binds UserFolderItem rows into item_user_folder views and routes presses to three callbacks set
 * by the host screen. The callbacks get the holder's current adapter position, so rows moved by
 * moveItem report where they are now. The list is edited in place, both by moveItem and by check
 * boxes that write isBelong straight into the items.
 */
package c0

import ak.im.R
import ak.im.module.UserFolderItem
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * The session folders, one row each. Type 1 ticks the folders a chat belongs to; type 2 opens a
 * folder to edit on a click, and deletes one (never the default folder) from its button.
 */
class FolderListAdapter(private val context: Context, val list: MutableList<UserFolderItem>, private val type: Int) :
    RecyclerView.Adapter<FolderListAdapter.Holder>() {
    /**
     * Stays null until set, and a press with no callback set does nothing.
     */
    private var deleteFunction: ((Int) -> Unit)? = null
    private var toEditeFunction: ((Int) -> Unit)? = null
    private var checkFun: ((Int) -> Unit)? = null

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tv_name)
        val check: CheckBox = view.findViewById(R.id.cb_check)
        val delete: View = view.findViewById(R.id.btn_delete)
    }

    fun setDeleteFunction(function: (Int) -> Unit) {
        deleteFunction = function
    }

    fun setToEditeFunction(function: (Int) -> Unit) {
        toEditeFunction = function
    }

    fun setCheckFun(function: (Int) -> Unit) {
        checkFun = function
    }

    fun getItemByPosition(position: Int): UserFolderItem = list[position]

    /** Moves a row while it is dragged. */
    fun moveItem(from: Int, to: Int) {
        // Remove-then-insert shifts the rows in between: moving 0 to 2 in [A,B,C] gives [B,C,A],
        // which matches what notifyItemMoved announces.
        list.add(to, list.removeAt(from))
        notifyItemMoved(from, to)
    }

    override fun getItemCount(): Int = list.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_user_folder, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = list[position]
        holder.name.text = item.showName
        holder.check.visibility = if (type == 1) View.VISIBLE else View.GONE
        // The old listener is detached before isChecked is set, so a recycled row doesn't write
        // into, or report, the item it showed before.
        holder.check.setOnCheckedChangeListener(null)
        holder.check.isChecked = item.isBelong
        holder.check.setOnCheckedChangeListener { _, checked ->
            item.isBelong = checked
            checkFun?.invoke(holder.adapterPosition)
        }
        // Rows with an empty folderID get no delete button, and no type other than 2 ever shows
        // it.
        holder.delete.visibility = if (type == 2 && item.folderID.isNotEmpty()) View.VISIBLE else View.GONE
        holder.delete.setOnClickListener { deleteFunction?.invoke(holder.adapterPosition) }
        holder.itemView.setOnClickListener {
            // In type 1 a row press toggles the box, which fires the check listener above; in
            // other types it calls the edit callback.
            if (type == 1) holder.check.toggle() else toEditeFunction?.invoke(holder.adapterPosition)
        }
    }
}
