/*
 * Shows the user's session folders in a RecyclerView in one of two modes, chosen by the host
 * activity's current type. Type 1 lets the user mark which folders an item belongs to, and type 2
 * lets the user reorder folders by long-press dragging and edit or delete them. After the stub
 * layout is inflated, the buttons are wired up and the activity loads its folder data on a
 * background thread. The FolderListAdapter is then built on the UI thread from the activity's tag
 * list. Saving hands either the activity's belonging flags or the adapter's reordered list back to
 * the host, which must be a UserFolderBaseActivity.
 */
package ak.im.ui.fragment

import ak.im.R
import ak.im.sdk.manager.AppConfigManager
import ak.im.ui.activity.UserFolderBaseActivity
import app.util.RemoteConfig
import ak.im.utils.AkeyChatUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import c0.FolderListAdapter
import e0.ViewStubFragment
import event.ToastEventFactory
import h.ViewUtil
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * 会话文件夹管理界面：勾选文件夹归属，或对文件夹排序、编辑、删除
 */
class ManagerSessionTagFragment : ViewStubFragment() {

    /**
     * Stays null until the background load finishes, so the save button and refreshData both check
     * it before use.
     */
    var includeAdapter: FolderListAdapter? = null
    var recyclerView: RecyclerView? = null

    override fun getViewStubLayoutResource(): Int {
        return R.layout.manager_session_tag_fragment
    }

    override fun onCreateViewAfterViewStubInflated(view: View?) {
        view?.findViewById<View>(R.id.btn_back)?.setOnClickListener {
            this.activity?.finish()
        }
        // This cast throws if the fragment is hosted by any other activity type.
        val userFolderBaseActivity: UserFolderBaseActivity = activity as UserFolderBaseActivity
        val folderType = userFolderBaseActivity.getCurrentType()
        val saveButton = view?.findViewById<View>(R.id.btn_save)
        saveButton?.setOnClickListener {
            // In off-server mode a dialog is shown and nothing is saved.
            if (AppConfigManager.getInstance().isOffServerModel) {
                AkeyChatUtils.showServerOffDialog(baseActivity)
            } else {
                // Type 1 commits the belonging flags that the check callback has copied into the
                // activity's tag list. Other types send the adapter's current order, but only once
                // the adapter exists and holds at least one item.
                if (folderType == 1)
                    userFolderBaseActivity.changeBelong()
                else {
                    if (includeAdapter != null && includeAdapter!!.itemCount > 0) {
                        userFolderBaseActivity.orderUserFolder(includeAdapter!!.list)
                    }
                }
            }
        }
        recyclerView = view?.findViewById(R.id.show_list_view)
        view?.findViewById<View>(R.id.btn_create)?.setOnClickListener {
            // One map entry is not counted against the limit. For example, a map of 6 entries with
            // a maximum of 5 gives 5 >= 5, so a toast appears instead of the create screen.
            val size = AppConfigManager.getInstance().userFolderMap.size - 1
            if (size >= RemoteConfig.session_folder_max_count()) {
                EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(ResourceUtils.getString(context, R.string.lng_session_folder_create_invalid_count, RemoteConfig.session_folder_max_count())))
            } else {
                userFolderBaseActivity.changeToCreateFragment(3)
            }
        }
        val title = view?.findViewById<TextView>(R.id.text_title)
        title?.text = ResourceUtils.getString(context, if (folderType == 1) R.string.lng_session_folder_check else R.string.lng_session_folder_manager)
        // The data load runs off the main thread. The adapter is created only if the fragment is
        // still attached to an activity when the UI block runs.
        doAsync {
            userFolderBaseActivity.initManagerSessionData()
            uiThread {
                activity?.run {
                    includeAdapter = FolderListAdapter(this, userFolderBaseActivity.getTagList(), folderType)
                    recyclerView?.adapter = includeAdapter
                    recyclerView?.layoutManager = LinearLayoutManager(this)
                }
                // An empty list hides the RecyclerView, and refreshData can show it again later.
                if (includeAdapter != null && includeAdapter!!.itemCount == 0) {
                    recyclerView?.let { ViewUtil.gone(it) }
                }
                if (folderType == 2) {
                    initDragHelper()
                    // Deleting looks up the item at the tapped position and passes its folderID to
                    // the confirmation dialog.
                    includeAdapter?.setDeleteFunction { position ->
                        val itemByPosition = includeAdapter?.getItemByPosition(position)
                        val folderID = itemByPosition?.folderID
                        AkeyChatUtils.showDeleteUserFolderDialog(folderID, userFolderBaseActivity.iBaseActivity, userFolderBaseActivity)
                    }
                    includeAdapter?.setToEditeFunction {
                        position ->
                        val itemByPosition = includeAdapter?.getItemByPosition(position)
                        val folderID = itemByPosition?.folderID
                        Log.i(TAG, "position:$position,${includeAdapter?.getItemByPosition(position)?.showName}")
                        // The edit screen opens only for a non-empty id, which is stored on the
                        // activity before the screen switches.
                        if (!folderID.isNullOrEmpty()) {
                            userFolderBaseActivity.folderId = folderID
                            userFolderBaseActivity.changeToCreateFragment(4)
                        }
                    }
                } else {
                    // Copies the adapter item's isBelong flag onto the entry at the same index in
                    // the activity's tag list. With a list of 3 entries, position 3 yields null
                    // and is ignored.
                    includeAdapter?.setCheckFun { position: Int ->
                        val tagList = userFolderBaseActivity.getTagList()
                        val size1 = tagList.size
                        val userFolderItem = if (size1 > position && position >= 0) {
                            tagList[position]
                        } else {
                            null
                        }
                        if (userFolderItem != null) {
                            userFolderItem.isBelong = includeAdapter!!.getItemByPosition(position).isBelong
                            Log.i(TAG, "userFolderItem:" + userFolderItem.name + "," + userFolderItem.folderID + "," + userFolderItem.isBelong)
                        }
                    }
                }
            }
        }
    }

    /**
     * Reloads the data in the background, then redraws the existing adapter instead of creating a
     * new one. If the adapter is still null, the list is simply made visible.
     */
    fun refreshData() {
        val userFolderBaseActivity: UserFolderBaseActivity = activity as UserFolderBaseActivity
        doAsync {
            userFolderBaseActivity.initManagerSessionData()
            uiThread {
                if (includeAdapter != null && includeAdapter!!.itemCount == 0) {
                    recyclerView?.let { ViewUtil.gone(it) }
                } else {
                    recyclerView?.let { ViewUtil.visible(it) }
                    includeAdapter?.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Installed only in type 2 mode: vertical long-press dragging is allowed and swiping is
     * disabled.
     */
    private fun initDragHelper() {
        val dragCallback = object : ItemTouchHelper.Callback() {
            // A value of -1 means no drag is in progress. The value is set when a drag starts and
            // reset when it goes idle.
            private var dragStartPosition = -1
            override fun isLongPressDragEnabled(): Boolean {
                return true
            }

            override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
                val dragFlags = ItemTouchHelper.UP or ItemTouchHelper.DOWN
                val swipeFlags = 0
                return makeMovementFlags(dragFlags, swipeFlags)
            }

            // Each callback moves one item inside the adapter. Returning true tells
            // ItemTouchHelper that the move was applied, so the dragged row keeps following the
            // finger.
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                val fromPosition = viewHolder.adapterPosition
                val toPosition = target.adapterPosition

                // 初始化拖拽起始位置
                if (dragStartPosition == -1) {
                    dragStartPosition = fromPosition
                }

                // 移动数据
                includeAdapter?.moveItem(fromPosition, toPosition)

                return true
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

            // When a drag starts, the row is dimmed to alpha 0.7. When the drag ends (idle), the
            // start position is cleared and the whole list is redrawn.
            override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
                super.onSelectedChanged(viewHolder, actionState)

                when (actionState) {
                    ItemTouchHelper.ACTION_STATE_DRAG -> {
                        // 长按开始拖拽时记录起始位置
                        viewHolder?.let {
                            dragStartPosition = it.adapterPosition
                            // 添加拖拽视觉效果
                            it.itemView.alpha = 0.7f
                        }
                    }
                    ItemTouchHelper.ACTION_STATE_IDLE -> {
                        // 拖拽结束，重置起始位置并刷新列表
                        dragStartPosition = -1
                        includeAdapter?.notifyDataSetChanged()
                    }
                }
            }

            // Restores full opacity after a drag or release, undoing the dimming set when the drag
            // began.
            override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                super.clearView(recyclerView, viewHolder)
                // 恢复视觉效果
                viewHolder.itemView.alpha = 1.0f
            }

        }
        // Attached after the adapter and layout manager are set in the UI block that calls this
        // method.
        ItemTouchHelper(dragCallback).attachToRecyclerView(recyclerView)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
    }

}
